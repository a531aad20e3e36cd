import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The main game canvas: a full-screen MIDP canvas that also serves as the Runnable for its own game
 * thread. All game and display state is static, so there is one game per VM, shared by every
 * instance and read by the drawing code without an object. Each construction reloads the data file
 * and starts another thread.
 *
 * Each tick handles the keys pressed since the last tick (keyState) and those still down
 * (heldKeys), updates the screen named by screenId, repaints, then waits out frameDelay. Among other
 * things the canvas switches screens, loads each screen's sprites and stage data step by step and sets
 * up the actors, and draws and handles the menus, the player selection, training,
 * team, shop, message and map screens.
 */
public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Holds the thread started in the constructor. A second instance would overwrite this reference
   * with a new thread.
   */
  private static Thread gameThread = null;
  /**
   * Becomes true once the constructor finishes, whether or not the data load succeeded.
   */
  private static boolean running = false;
  public static final int[] keyBitMasks = {3840, 2816, 3072, -128, 1664, -3328, -384, 3200, 0};
  public static final int[] courtHeights = {8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024};
  public static final int[] offsetTable = {0, 2432, 0, 0};

  static final int[][] playerStats = {{7, 3, 3, 0, 3, 3, 13, 0, 23, 0, 1}, {6, 1, 4, 0, 5, 3, 15, 1, 21, 1, 0}, {5, 2, 5, 0, 0, 3, 8, 2, 20, 2, 0}, {4, 1, 6, 0, 6, 3, 10, 3, 20, 0, 1}, {3, 3, 7, 1, 4, 3, 12, 4, 21, 2, 0}, {2, 2, 8, 0, 0, 3, 11, 5, 22, 1, 1}, {1, 3, 9, 0, 1, 3, 14, 6, 22, 0, 1}, {0, 0, 0, 0, 0, 3, 9, 7, 24, 0, 1}};
  private static int[] sideOffsets = {0, 1, 1, 0, 2, 0};
  private static int[][] levelLayout = {{50, 70, 10, 40, 110, 40, 144, 162, 28, 6, 82, 123, 45, 75, 140, 80, 173, 220, 110, 103, 131, 113, 150, 65, 128, 172, 88, 64, 135, 68, 45, 170, 60, 148, 226}, {28, 60, 26, 12, 117, 35, 133, 130, 80, 214, 60, 105, 50, 50, 145, 60, 160, 190, 83, 112, 104, 122, 123, 74, 101, 145, 97, 35, 120, 67, 20, 175, 40, 135, 200}, {20, 33, 170, 20, 63, 100, 160, 145, 28, 5, 35, 73, 195, 60, 85, 132, 193, 200, 50, 100, 32, 130, 51, 82, 30, 72, 105, 20, 82, 164, 70, 65, 140, 152, 210}, {130, 63, 82, 140, 170, 190, 185, 70, 8, 5, 137, 115, 93, 185, 200, 225, 208, 110, 112, 100, 52, 108, 72, 60, 49, 93, 83, 153, 53, 75, 135, 175, 232, 152, 115}, {80, 66, 25, 35, 80, 190, 162, 100, 66, 5, 85, 115, 45, 72, 120, 235, 190, 160, 103, 150, 85, 180, 104, 133, 82, 126, 155, 110, 72, 25, 78, 140, 200, 152, 165}};
  private static int[][] statTable = {{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92}, {62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93}, {64, 171, 90, 57, 89}, {66, 172, 90, 59, 90}};

  private static int[][] mapLocations = {{68, 163}, {99, 137}, {210, 115}, {317, 159}, {396, 186}};
  private static int[] stageTable = {1, 1, 0, 2, 2, 1, 1, 2, 0, 2, 1, 3, 2, 2, 0, 1, 1, 3, 2, 2, 1, 2, 0, 3, 1, 2, 2, 3, 1, 3, 0, 1, 1, 2, 2, 2, 1, 2, 0, 3, 1, 2, 2, 2, 0, 2, 1, 1, 0, 3};
  private static int[] bonusIds = {3, 0, 0, 2, 4, 2, 0, 2, 0, 5, 0, 0, 0, 0, 6, 2, 0, 0, 0, 3, 0, 0, 4, 0, 0, 0, 6, 0, 0, 0, 5, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 6, 0, 0, 0, 0, 5, 0, 0, 0, 0, 7};
  private static int[] careerOpponents = {1, 2, 2, 3, 1, 3, 2, 4, 1, 4, 3, 5, 2, 5, 1, 6, 3, 4, 4, 6, 1, 5, 2, 6, 4, 5, 3, 6, 2, 3, 1, 7, 2, 7, 2, 3, 1, 3, 2, 4, 1, 4, 3, 5, 2, 5, 1, 6, 3, 4, 4, 6, 1, 5, 2, 6, 4, 5, 3, 6, 2, 3, 1, 7, 1, 2, 3, 5, 1, 3, 4, 6, 1, 4, 5, 6, 2, 5, 1, 6, 3, 4, 2, 4, 1, 5, 2, 6, 2, 7, 3, 6, 4, 7, 4, 5, 3, 7, 5, 6, 5, 7, 6, 7};
  static final int[] matchBaseStats = {40, 40, 40, 40, 20, 40, 60, 40, 40, 20, 40, 60, 60, 20, 40, 40, 20, 40, 40, 60, 40, 60, 40, 20, 60, 40, 20, 40, 80, 40, 20, 20};
  static final int[] careerBaseStats = {20, 20, 20, 20, 0, 20, 40, 20, 0, 40, 20, 20, 20, 20, 40, 0, 20, 40, 40, 0, 20, 40, 40, 20, 40, 40, 20, 20, 40, 40, 40, 40};
  private static int[][] shopPrices = {{150, 1000, 3500, 5500}, {200, 700, 1500, 3000, 4500, 6000}, {500, 4000, 10000, 30000}, {50, 500, 1500, 5000}};
  private static int[] scrollOffsets = {-80, -240};
  /**
   * Camera scroll the tutorial uses from step 6 on. Nothing sets it; -160 is the centre view that
   * changeStage(0) uses, between the two sides' offsets above.
   */
  static int demoCameraX = -160;
  static final int[][] groundRows = {{60, 20, 60, 20, 60, 20, 50, 15}, {70, 20, 70, 20, 70, 20, 60, 25}, {80, 20, 80, 20, 80, 20, 80, 15}};
  static final int[][] jumpTable = {{80, 5}, {85, 5}, {90, 10}};
  static final int[][] dirUp = {{15, 20, 25, -5, 25, -5}, {25, 20, 20, -5, 20, -5}, {35, 15, 15, -5, 15, -5}};
  static final int[][] gravityTable = {{15, 15, 10, 10, 20, 10, 10, -5}, {30, 15, 20, 15, 30, 10, 5, -4}, {45, 15, 35, 15, 40, 10, 1, 0}};
  private static int[][] spikeLimitTable = {{8, -4}, {7, -4}, {6, -5}};
  static final int[] speedTable = {20, 25, 20, -15, 20, -10};
  static final int[] aiChance = {30, -25};
  static final int[] scoreTable = {60, 30, 30, 40, 60, 30};
  static final int[] speedTable2 = {60, 30, 30, 40, 60, 30};
  static final int[] spawnSteps = {10, 20, 40, 20};
  static final int[] damageTable2 = {60, 30, 60, 30, 20, -15, 60, 30};
  static int screenId = -1;
  private static int targetScreen = 0;
  private static int lastScreen;
  static int subState;
  static int pendingStage = 0;
  private static int lastChoice;
  private static int loadProgress = 0;
  static int actionDeadline;
  private static boolean hidden = false;
  static boolean inBackground = false;
  private static int rightLabel;
  private static int leftLabel;
  private static long lastTickMillis = 0L;
  private static boolean needsRedraw = false;
  /**
   * Seeding from the clock gives each launch a different sequence.
   */
  private static final Random random = new Random(System.currentTimeMillis());
  private static int selectedIndex = 0;
  static int cursorIndex = 0;
  private static int buttonIndex = 1;
  private static Image backdropImage = null;
  private static boolean nameCharCommitted;
  private static boolean codeCharCommitted = false;
  private static boolean canConfirm;

  private static Sprite hudSprite;
  static Sprite textRenderer;
  private static Sprite symbolFont;
  private static Sprite helpSprite;
  private static Sprite backgroundLayer;
  private static Sprite levelScenerySprite;
  private static Sprite footerSprite;
  private static Sprite headerSprite;
  private static Sprite scoreDigitsSprite;
  private static Sprite scoreboardSprite;
  private static Sprite serveMeterSprite;
  static Sprite ballSprites;
  private static Sprite coinSprite;
  private static Sprite minimapSprite;
  static Sprite shadowSprite;
  private static Sprite replaySprite;
  private static Sprite netSprite;
  private static Sprite itemIcons;
  private static Sprite iconSprite;
  private static Sprite lookBaseSprite;
  private static Sprite lookTopSprite;
  private static Sprite lookMiddleSprite;
  private static Sprite barSprite;
  private static Sprite buttonSprites;
  private static Sprite buttonRenderer;
  private static Sprite arrowSprites;
  private static Sprite mapSprite;
  private static Sprite mapBackgroundSprite;
  private static Sprite arrowSprite;
  private static Sprite headerFrame;

  static Sprite[] actorSheets;
  static Sprite[] enemySprites;
  static Sprite[] itemSprites;
  private static Image backBuffer = null;
  private static Image tutorialPanelImage = null;
  private static Image[] cellImages = null;
  private static Marker[] sparkFx = null;
  private static Marker playerSprite = null;
  private static int messageStep = -1;
  private static int messagePauseTimer = 0;
  private static boolean messageQueueEmpty = false;
  static Marker[] actorSlots = null;
  private static Marker[] drawOrder = null;
  private static Sprite digitFont = null;
  private static int scoreSlideX = 0;
  private static int droppingScoreY = 0;
  private static int droppingScoreSpeed = 0;
  private static int shownScore0 = 0;
  private static int shownScore1 = 0;
  private static boolean scoreSlideDone = false;
  private static boolean scoreLanded;
  private static int[][] sparks = null;
  private static Image[] spriteImages = null;
  static  boolean effectActive = false;
  static  int effectEnd = 0;
  private static boolean skipAllowed = false;
  private static boolean targetReached;

  static Actor[] units = null;
  static Ball ball = null;
  private static int cameraBand = 0;
  private static int offsetX = 0;
  private static int offsetY = 0;
  static int[] cameraFocus = null;
  static boolean ballHigh = false;
  static int serveState = 0;
  static int aiRoll = 0;
  static int serveTimer = 0;
  static int serveMeter = 0;
  private static boolean serveAimOut = false;
  private static boolean perfectServe = false;
  private static int countdown = 0;
  static int serveAimX = 0;
  static int serveAimZ = 0;
  private static boolean serveMeterRising;
  private static int[] setScores;
  private static int setPointTarget = 0;
  private static int pointsCap = 0;
  private static int[] setsWon;
  private static int currentSetNumber = 0;
  static boolean stripeFlashActive = false;
  static int flashLabelIndex = 0;
  static int flashCycle = 0;
  private static int flashCycleTick = 0;
  static int flashPhase = 0;
  private static int[] stripeColors;
  static  boolean ghostTrailActive = false;
  static int ghostPattern = 0;
  static int ghostSpacing = 0;
  static int ghostTimer = 0;
  /**
   * One entry per player slot. This array and activePlayers both have four entries.
   */
  private static int[] unitCharacters = new int [4];
  private static int[] activePlayers = new int [4];
  static int servingSide = 0;
  static int[] sideServers = null;
  static int lastShotKind = 0;
  static int ballHeight = 0;
  static int hitFlag = 0;
  static int touchStage = 0;
  static int lastHitter = 0;
  static int designatedPlayer;
  static int ballSide;
  static boolean rallyDecided = false;
  static int activeHitter;
  static int gate = 0;
  private static int pointStreak = 0;
  static int lastBoundary;
  static boolean hittingNet = false;
  static boolean netTouched = false;
  static  boolean quickSet = false;
  static boolean fastBreak = false;
  static int frameCounter = 0;
  private static boolean clockPaused = false;

  private static int[] messageQueue = null;
  private static int comboCode = 0;
  private static boolean loading = false;
  static int ballType = 0;
  static int timerLeft = 0;
  private static int idleStart;
  static boolean flagK = false;
  static int otherSide = 0;
  static boolean bonusActive2 = false;
  static int bonusCount = 0;
  static int mode = 0;
  static boolean firstRun = false;
  private static boolean bonusFresh = false;
  static boolean vibrationOn = true;
  private static boolean hintsEnabled = true;
  private static int statPointsSpent = 0;
  private static int levelIndex = 0;
  private static boolean bonusActive;
  private static boolean bonusDone = false;
  static int careerDifficulty = 0;
  static int quickMatchDifficulty = 0;
  static int careerMatchIndex = -1;
  private static int careerStage = 0;
  private static int stageMatchCount = 0;
  private static int matchesPlayed = 0;
  private static int matchesWon = 0;
  private static int matchesLost = 0;
  private static int money = 0;
  private static int moneyAwardCount = 0;
  private static int partnerCharacter = 0;
  private static int lookTopStyle = 0;
  private static int lookTopColor = 0;
  private static int lookBaseColor = 0;
  private static int lookMiddleStyle = 0;
  private static int lookMiddleColor = 0;
  private static int strengthStat = 0;
  private static int guardStat = 0;
  private static int reachStat = 0;
  private static int timingStat = 0;
  private static int careerEnergy = 0;
  private static String playerName;
  private static String codeField = null;
  static int wornHeadGear = 0;
  static int wornBodyGear = 0;
  static int wornFeetGear = 0;
  private static int pendingHeadGear = 0;
  private static int pendingBodyGear = 0;
  private static int pendingFeetGear = 0;
  /**
   * The choice-enable arrays differ in length (6, 4, 6, 8), so each must be indexed only within
   * its own size.
   */
  private static boolean[] topStyleUnlocked = new boolean[6];
  private static boolean[] topColorUnlocked = new boolean [4];
  private static boolean[] middleStyleUnlocked = new boolean [6];
  private static boolean[] middleColorUnlocked = new boolean [8];
  private static boolean[] gearOwned = new boolean [4];
  static int tutorialStep = 0;
  private static boolean[] activeSlots = new boolean [3];
  private static boolean[] playerAvailable = new boolean [8];
  private static boolean[] badgeFlags = new boolean [8];
  private static int completedCount = 0;
  private static int tabCount = 0;
  private static boolean energyRestored = false;
  private static boolean secondSavedFlag = false;
  private static boolean lookChangeRewarded = false;
  private static boolean albumNotice = false;
  private static int[] slotProgress = new int [9];
  private static int albumNewestRow = 0;
  private static int[][] albumEntries = null;
  private static int albumEntryCount = 0;
  private static int draftTopStyle = 0;
  private static int draftTopColor = 0;
  private static int draftMiddleStyle = 0;
  private static int draftMiddleColor = 0;
  private static int draftBaseColor = 0;
  private static int rewardType = 0;
  private static int bonusValue = 0;
  private static int albumScroll = 0;
  private static int letterboxSize = 0;
  private static int restFadeTicks = 0;
  private static int cooldown = 0;
  private static int roomPage = 0;
  private static int menuChoice = 0;
  private static boolean submenuOpen = false;
  private static int animCode = 0;
  private static int bannerX = 0;
  private static int bannerHoldTicks = 0;
  private static boolean bannerVisible = false;
  private static int replayStart = 0;
  private static int logWriteIndex = 0;
  private static int replayFrame = 0;
  private static boolean replayPaused = false;
  static int replayFrameTicks = 0;
  private static short[][] replayLog = null;
  private static int hintMode;
  static int stepStartTick;
  private static int animTicks = 0;
  static int pendingMode = 0;
  static int practiceSuccesses;
  private static boolean[] partDone = null;
  private static boolean allPartsDone = false;
  static boolean tutorialIntro = false;
  private static boolean tutorialFrozen = false;
  static int practiceResult = 0;
  static int idleTicks;
  private static int[][] endCurtainPos = null;
  private static int[][] endCurtainTargets = null;
  private static int[] endBarY = null;
  private static int[] endBarTargetY = null;
  static int animTimer = 0;
  private static int endScrollSpeed = 0;
  private static boolean inSkillsScreen = false;
  private static int selectedPlayer = 0;
  private static int selectedRow;
  private static boolean debugFreeze;
  static int lockZone = 1900;
  static int lockPixels = 528;
  static int baseX = 1950;
  static int baseY = 975;
  static int spikeTimerLimit = 6;
  private static int tipTicks;
  private static int tipStringIndex;
  static int zoneIndex;
  private static int zoneTimer;
  static boolean cheatEnabled;
  private static boolean lineupComplete;
  private static boolean scenePaused;
  private static boolean sceneEnded;
  private static boolean sceneSkipped;
  private static boolean sceneFading;
  private static boolean[] playerPicked;
  private static boolean[] ownedFlags;
  private static int shopCursor;
  private static String messageText;
  private static int messageIcon;

  private static int[] mainMenuItemIds = { 1, 2, 5, 8, 9, 10, 11, 12 };
  private long frameStart;
  private long frameEnd;
  static int frameDelay = 83;
  private static boolean paintPending;
  private static int borderColorTop;
  private static int borderBottom;
  private static Graphics graphics;
  private static int slideX = 0;
  private static int slideTicks = 0;
  private static int slideDir = 1;
  static CharFont wideCharFont;
  /**
   * The arguments are the MIDP constants for the system face, plain style and small size.
   */
  private static Font bodyFont = Font.getFont(0, 0, 8);
  private static Image overlayImage;
  private static boolean splashShown;
  private static Cutscene cutscene = new Cutscene();
  private static long splashStart;
  static int loadStep;
  static int loadTotal;
  private static int textLineCount;
  private static int textScroll;
  private static int textTop;
  private static int textLeft;
  private static int textPage;
  private static int[] textLineStarts;
  private static byte[][] resourceData;
  private static InputStream resourceStream;
  /**
   * These three language arrays have four slots each and are indexed together, so any language
   * index used with them must stay below 4.
   */
  private static byte[][] stringBytes = new byte[4][];
  private static short[][] stringEnds = new short[4][];
  private static String[][] stringTable = new String[4][];
  private static int langIndex;
  private static boolean soundEnabled = true;
  private static boolean vibrationEnabled = false;
  private static boolean musicPlaying;
  private static int soundOffset = -80;
  private static int soundIndex;
  private static boolean soundLooping = false;
  private static int loopCount;
  private static Player musicPlayer;
  private static Player ambientPlayer;
  private static Player jinglePlayer;
  private static Player effectPlayer;
  private static Player alertPlayer;
  /**
   * This holds up to 40 sound buffers, so sound indices must stay below 40.
   */
  private static byte[][] soundData = new byte[40][];
  private static int currentTrack = -1;
  private static int pendingTrack = -1;
  private static int trackLoops = 1;
  private static boolean trackStarted = false;
  private static int queuedTrack = -1;
  private static int queuedLoops = 1;
  private static int[] inputBuffer;
  private static boolean menuActive;
  private static boolean menuLeaving;
  private static int[] inputKeys;
  private static int inputX;
  private static int inputY;
  private static int inputLength;
  private static int inputCursor;
  private static int inputKey;
  private static int inputRepeat;
  private static int entryLeft = 20;
  private static int entryGap = 6;
  private static int firstLockX = 175;
  private static int firstLockY = 110;
  private static int secondLockX = 180;
  private static int secondLockY = 210;
  // Characters cycled through by each numeric key.
  private static char[][] keyChars = {{'0'}, {'1', '_'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
  private static int clearKeyCode = -7;
  private static int firstLastKey;
  private static int secondLastKey;
  private static long idleStartTime;
  private static long currentTime;
  /**
   * The name buffer holds at most 10 characters.
   */
  private static char[] nameChars = new char[10];
  private static int nameCursor;
  private static int nameKeyDigit;
  private static int nameCharIndex;
  /**
   * The code buffer holds at most 10 characters.
   */
  private static char[] codeChars = new char[10];
  private static int codeKeyDigit;
  private static int codeCharIndex;
  private static int codeCursor;
  private static int dialogBoxX = 90;
  private static int dialogBoxY = 132;
  private static int boxWidth = 130;
  private static int boxHeight = 80;
  /**
   * Static fields initialise in textual order, so the four dialog fields above already hold their
   * values. Here 90 + 130 / 2 = 155.
   */
  private static int textX = dialogBoxX + boxWidth / 2;
  /**
   * Here 132 + 80 / 2 + 15 = 187, which is 15 pixels below the dialog's vertical middle.
   */
  private static int textY = dialogBoxY + boxHeight / 2 + 15;
  private static int iconX = 65;
  private static int iconY = 75;
  private static int popupX;
  private static int popupY;
  private static int popupWidth;
  private static int popupHeight;
  private static int popupTimer;
  private static int popupStep;
  private static int mapCourtIndex;
  private static int mapMoveEndFrame;
  private static boolean mapMarkerMoving;
  private static Image mapTitleBuffer;
  private static boolean forceFinalReward = false;
  private static boolean scriptActive = false;
  private static boolean newPlayerUnlocked = false;
  private static boolean allUnlocked = false;
  private static boolean isConfirmPage;
  private static int aboutScrollPos;
  private static int labelX = 120;
  private static int labelY = 27;
  private static int valueX = 120;
  private static int valueY = 305;
  private static int arrowLeftX = 10;
  private static int arrowRightX = 230;
  private static int arrowY = 150;
  private static boolean hasExtraHelpPage;
  private static int panelWidth = 150;
  private static int panelHeight = 90;
  /**
   * This relies on panelWidth being declared earlier. Here 120 - (150 >> 1) = 45, which centres
   * the panel on x = 120.
   */
  private static int panelX = 120 - (panelWidth >> 1);
  /**
   * This relies on panelHeight being declared earlier. Here 160 - (90 >> 1) = 115, which centres
   * the panel on y = 160.
   */
  private static int panelY = 160 - (panelHeight >> 1);
  private static int lineHeight = 9;

  static {
    // These arrays are locals of the static initializer and become unreachable when it ends. No
    // field is set from them.
    int[][] columnStops = {{63, 90, 117, 144, 171, 207, 243}, {55, 127, 163, 229, 265}, {74, 128, 164}, {42, 114, 150, 186, 258}, {45, 108, 171, 234}};
    int[] thresholds = {1000, 650, 350};
    int[][] swapOrders = {{1, 0, 2, 3}, {3, 0, 2, 1}, {0, 1, 3, 2}, {2, 1, 3, 0}};
    byte[][] offsetRanges = {{0, -20, 20, 0}, {0, -10, 10, 0}, {-10, -12, 12, 10}, {-10, -30, 30, 10}, {-10, -20, 20, 10}, {-10, -20, 20, 10}};
    int[] coords = {10, 240, 10, 240, 10, 240, 10, 240, 10, 240, 10, 240, 25, 16, 25, 16};
    int[] ids = { 1, 2, 5, 9, 10, 11, 12 };
  }

  public GameCanvas() {
    super();

    // Load the packed game data from the jar.
    InputStream fileStream = null;
    try {
      // The resource is looked up through the String class with an absolute path from the jar
      // root. A missing resource yields null, and the first read below then throws; the catch
      // block handles that.
      fileStream = "".getClass().getResourceAsStream("/FL12");
      wideCharFont = new CharFont();
      InputStream stream = fileStream;

      // available() need not give the whole size of a jar entry, so read until the end.
      ByteArrayOutputStream whole = new ByteArrayOutputStream();
      byte[] data = new byte[1024];
      for (int count; (count = stream.read(data)) > 0;) {
        whole.write(data, 0, count);
      }
      data = whole.toByteArray();
      // This is reached only when the stream opened and the reads returned without throwing.
      // Otherwise wideCharFont exists but has been given no data.
      wideCharFont.loadData(data);
      fileStream.close();
    } catch (Exception e) {
      // On any failure the trace is printed and construction continues with the rest of the setup.
      e.printStackTrace();
    } finally {
      try {
        // The finally block closes the stream whether reading succeeded or threw. When the
        // resource was missing, fileStream is still null, and the resulting NullPointerException
        // is caught just below.
        fileStream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The cache is set up even if the data load above failed.
    Sprite.initCache();

    // This is set even when loading failed, because the catch block above swallows every exception
    // and construction carries on.
    running = true;

    // Full-screen mode is requested before the game thread starts and before the first screen
    // change, so later width and height queries report the full-screen size.
    setFullScreenMode(true);
    (gameThread = new Thread(this)).start();

    // The game thread is already running by this point, so run() may execute before or during this
    // first screen change.
    changeScreen(1);
  }
    private static boolean alertShown;
    static int stallTicks;
    static int endDelay;
    static boolean autoHit;
    static int spikerIndex;
    static boolean slowMotion;
    static int slowMotionTicks;
    /**
     * Last typed digits, four bits per digit, newest in the low bits.
     */
    private static int keyBuffer;
    private static boolean firstPickChosen;
    private static boolean secondPickChosen;

    /**
     * Game loop. It runs until running is cleared, then destroys the app. An exception in a
     * screen's update is caught and printed so the loop continues. Repainting happens every tick,
     * even after such an exception.
     */
    public final void run() {
        while (running) {
            // No update, repaint or sleep happens while hidden is set (hideNotify). The loop keeps cycling
            // until it clears or running goes false.
            if (!hidden) {
                frameStart = System.currentTimeMillis();
                try {
                    // frameCounter stops while a dialog is open. Every schedule that compares
                    // against it by equality (actionDeadline, stepStartTick, effectEnd, mapMoveEndFrame)
                    // freezes along with it instead of firing late or being skipped.
                    if (!clockPaused) {
                        frameCounter++;
                    }
                    screens: switch (screenId) {
                        // Key group 0xc020 turns sound on and 0x10000 turns it off. Either one
                        // starts the splash timer that screen 2 reads.
                        case 1:
                            System.currentTimeMillis();
                            // Sound on / off prompt
                            if ((keyState & 0xc020) != 0) {
                                musicOn = true;
                                splashStart = System.currentTimeMillis();
                                changeScreen(2);
                                break;
                            }
                            if ((keyState & 0x10000) != 0) {
                                musicOn = false;
                                splashStart = System.currentTimeMillis();
                                changeScreen(2);
                            }
                            break;
                        case 2:
                            overlayImage = null;
                            // The splash stays for 5000 ms. The resource pack's buffers are then
                            // dropped and its stream closed before screen 3 is entered, with a
                            // collection on either side so the memory is free while the next
                            // screen loads.
                            if (System.currentTimeMillis() - splashStart > 5000L) {
                                Cutscene pack = cutscene;
                                pack.data = null;
                                pack.soundRange = null;
                                pack.stream.close();
                                pack.stream = null;
                                System.gc();
                                cutscene = null;
                                changeScreenWithLoading(3);
                                System.gc();
                            }
                            break;
                        case 3:
                            backgroundLayer.prepareFrames(0, 0, -1, -1);
                            changeScreen(4);
                            break;
                        case 4:
                            if ((keyState & 0x4020) != 0) {
                                changeScreen(8);
                            }
                            break;
                        case 5:
                            loadScreenStep();
                            break;
                        case 8:
                            // Main menu
                            switch (lastChoice) {
                                case 42:
                                    updateConfirmInput();
                                    break screens;
                                default: {
                                    boolean animDone = true;
                                    exitRequested = false;
                                    if (!menuLeaving) {
                                        if ((keyState & 0xc020) != 0) {
                                            Sprite.clearCache();
                                            if (musicOn) {
                                                playMusic(24);
                                            }
                                            // The action depends on the item id, not its position
                                            // in the list.
                                            if (itemIds[selectedIndex] == 1) {
                                                mode = 0;
                                                targetScreen = 18;
                                            } else if (itemIds[selectedIndex] == 2) {
                                                mode = 1;
                                                targetScreen = 15;
                                            } else if (itemIds[selectedIndex] == 5) {
                                                if (albumEntryCount > 0) {
                                                    lastChoice = 0;
                                                    targetScreen = 36;
                                                }
                                            } else if (itemIds[selectedIndex] == 8) {
                                                targetScreen = 46;
                                            } else if (itemIds[selectedIndex] == 9) {
                                                targetScreen = 28;
                                            } else if (itemIds[selectedIndex] == 10) {
                                                targetScreen = 29;
                                            } else if (itemIds[selectedIndex] == 11) {
                                                targetScreen = 37;
                                            } else if (itemIds[selectedIndex] == 12) {
                                                buttonIndex = 1;
                                                lastChoice = 42;
                                                setLabels(100, 101);
                                                needsRedraw = true;
                                            }
                                            // Item 12, which opens the confirmation handled under
                                            // lastChoice 42, and item 5 without a save do not
                                            // start the leave animation. Every other item sets
                                            // menuLeaving, which blocks further menu input, and slides
                                            // the title to 240 before the screen change.
                                            if (itemIds[selectedIndex] != 12
                                                    && (itemIds[selectedIndex] != 5 || albumEntryCount > 0)) {
                                                menuLeaving = true;
                                                menuArrowTargetX = 240;
                                            }
                                        } else if ((keyState & 0x404) != 0) {
                                            playMusic(23);
                                            // Wraps from the first item to the last. When there is
                                            // no save (saveCount <= 0), item 5 is passed over by
                                            // one further step.
                                            if (--selectedIndex < 0) {
                                                selectedIndex = itemIds.length - 1;
                                            }
                                            if (itemIds[selectedIndex] == 5 && albumEntryCount <= 0) {
                                                selectedIndex--;
                                            }
                                            needsRedraw = true;
                                            updateCursor();
                                        } else if ((keyState & 0x900) != 0) {
                                            playMusic(23);
                                            if (++selectedIndex > itemIds.length - 1) {
                                                selectedIndex = 0;
                                            }
                                            if (itemIds[selectedIndex] == 5 && albumEntryCount <= 0) {
                                                selectedIndex++;
                                            }
                                            needsRedraw = true;
                                            updateCursor();
                                        }
                                    }
                                    // Slide the menu items toward x = 230
                                    if ((menuActive || menuLeaving) && menuActive) {
                                        for (int idx = 0; idx < itemX.length; idx++) {
                                            // Menu positions are kept in 1/128 pixel units, so
                                            // itemX >> 7 is the pixel and 29440 is 230 << 7. Each
                                            // tick closes a third of the gap. If that leaves the
                                            // pixel unchanged, a whole pixel (128) is added toward
                                            // the target, so the slide ends exactly on 230 instead
                                            // of stalling on a remainder. From 0 the first step
                                            // adds 9813, reaching pixel 76.
                                            if (itemX[idx] >> 7 != 230) {
                                                int prevCell = itemX[idx] >> 7;
                                                int gap = 29440 - itemX[idx];
                                                itemX[idx] += gap / 3;
                                                if (prevCell == itemX[idx] >> 7) {
                                                    itemX[idx] += (gap > 0 ? 1 : gap < 0 ? -1 : 0) << 7;
                                                }
                                                animDone = false;
                                            }
                                        }
                                    }
                                    // Same easing at half the gap per tick, with the same
                                    // one-pixel push so the value lands exactly on
                                    // menuSlideTarget.
                                    if (backdropY >> 7 != backdropTargetY) {
                                        int prevCell = backdropY >> 7;
                                        int gap = (backdropTargetY << 7) - backdropY;
                                        backdropY += gap / 2;
                                        if (prevCell == backdropY >> 7) {
                                            backdropY += (gap > 0 ? 1 : gap < 0 ? -1 : 0) << 7;
                                        }
                                        animDone = false;
                                    }
                                    if (menuArrowX >> 7 != menuArrowTargetX) {
                                        int prevCell = menuArrowX >> 7;
                                        int gap = (menuArrowTargetX << 7) - menuArrowX;
                                        menuArrowX += gap / 2;
                                        if (prevCell == menuArrowX >> 7) {
                                            menuArrowX += (gap > 0 ? 1 : gap < 0 ? -1 : 0) << 7;
                                        }
                                        animDone = false;
                                    }
                                    if (menuArrowY >> 7 != menuArrowTargetY) {
                                        int prevCell = menuArrowY >> 7;
                                        int gap = (menuArrowTargetY << 7) - menuArrowY;
                                        menuArrowY += gap / 2;
                                        if (prevCell == menuArrowY >> 7) {
                                            menuArrowY += (gap > 0 ? 1 : gap < 0 ? -1 : 0) << 7;
                                        }
                                        animDone = false;
                                    }
                                    // The screen change waits until every slide has settled. While
                                    // anything is still moving, only a redraw is requested.
                                    if (animDone) {
                                        menuActive = false;
                                        if (menuLeaving) {
                                            // Screen 36 is entered with enterScreen, every other
                                            // target with changeScreen.
                                            if (targetScreen != 36) {
                                                changeScreen(targetScreen);
                                            } else {
                                                changeScreenWithLoading(targetScreen);
                                            }
                                        }
                                        break screens;
                                    }
                                    needsRedraw = true;
                                    break screens;
                                }
                            }
                        case 9:
                            try {
                                loadStage();
                                break;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                break;
                            }
                        case 11:
                            // Game screen
                            switch (subState) {
                                case 3: {
                                    // Replay
                                    int prevOffset = offsetX;
                                    boolean exit = false;
                                    // Column 57 of each logged frame is the camera offset recorded
                                    // for that frame. The replay drives the camera from it instead
                                    // of from the live camera code.
                                    offsetX = replayLog[replayFrame][57];
                                    if (prevOffset != offsetX) {
                                        int dist;
                                        // These are the same -offsetX bands as the live camera:
                                        // under 50 gives 2, under 110 gives 1, under 210 gives 0,
                                        // under 260 gives -1, and anything more gives -2. The
                                        // replay cursor matches the live one only while both
                                        // copies stay identical.
                                        if ((dist = -offsetX) < 50) {
                                            cameraBand = 2;
                                        } else if (dist < 110) {
                                            cameraBand = 1;
                                        } else if (dist < 210) {
                                            cameraBand = 0;
                                        } else if (dist < 260) {
                                            cameraBand = -1;
                                        } else {
                                            cameraBand = -2;
                                        }
                                    }
                                    // Key group 0x404 toggles manual stepping and 0x4020 leaves
                                    // the replay. Either 0x2040 or 0x1010 also switches automatic
                                    // play to manual.
                                    if ((keyState & 0x404) != 0) {
                                        replayPaused = !replayPaused;
                                    } else if ((keyState & 0x4020) != 0) {
                                        exit = true;
                                        clearKeys();
                                    } else if (!replayPaused
                                            && ((keyState & 0x2040) != 0 || (keyState & 0x1010) != 0)) {
                                        replayPaused = true;
                                    }
                                    // inBackground marks a tick on which the shown frame did not
                                    // change. It is copied into clockPaused at the end, and
                                    // clockPaused also holds frameCounter.
                                    inBackground = true;
                                    if (!replayPaused) {
                                        // In automatic play each logged frame is shown for two
                                        // ticks. Reaching replayEnd - 1 ends the replay.
                                        if (replayFrame != logWriteIndex - 1) {
                                            if (++replayFrameTicks == 2) {
                                                replayFrame++;
                                                replayFrameTicks = 0;
                                                inBackground = false;
                                            }
                                        } else {
                                            exit = true;
                                        }
                                    } else if ((heldKeys & 0x1010) != 0) {
                                        // Held 0x1010 steps back one frame per tick but not past
                                        // replayStart. Held 0x2040 steps forward and can overshoot
                                        // replayEnd, which is pulled back below.
                                        if (replayFrame != replayStart) {
                                            replayFrame--;
                                            inBackground = false;
                                        }
                                        // The log is a ring of 70 frames, indices 0 to 69.
                                        // Stepping below 0 continues at 69, and 70 continues at 0.
                                        if (replayFrame < 0) {
                                            replayFrame = 69;
                                        }
                                    } else if ((heldKeys & 0x2040) != 0) {
                                        replayFrame++;
                                        inBackground = false;
                                    }
                                    // Leaving clears the replay window and clockPaused, so
                                    // frameCounter runs again, then returns to stage 0.
                                    if (exit) {
                                        replayFrame = 0;
                                        logWriteIndex = 0;
                                        replayStart = 0;
                                        offsetY = 0;
                                        inBackground = false;
                                        clockPaused = false;
                                        changeStage(0);
                                        break;
                                    }
                                    if (replayFrame == 70) {
                                        replayFrame = 0;
                                    }
                                    // replayEnd is one past the last written frame. When it is 0,
                                    // the last written frame is 69.
                                    if (replayFrame == logWriteIndex) {
                                        if (logWriteIndex == 0) {
                                            replayFrame = 69;
                                        } else {
                                            replayFrame = logWriteIndex - 1;
                                        }
                                        inBackground = true;
                                    }
                                    clockPaused = inBackground;
                                    break;
                                }
                                default:
                                    // Mode 3 is the tutorial. tutorialStep 0 is its opening menu and
                                    // 1 the part list (cursorIndex 0 to 4, where 4 leaves). Part k
                                    // has explanation step 2 + 2k followed by practice step 3 +
                                    // 2k. Timings below count ticks since stepStartTick.
                                    if (mode == 3) {
                                        // Tutorial scripting
                                        for (int idx = 0; idx < 4; idx++) {
                                            // Every tick clears the charge of players 1 to 3.
                                            // Player 0 keeps its charge only in steps 8 and 9 and
                                            // while part 3 is highlighted on the list.
                                            if (idx != 0 || tutorialStep != 8 && tutorialStep != 9
                                                    && (tutorialStep != 1 || cursorIndex != 3)) {
                                                units[idx].energy = 0;
                                            }
                                        }
                                        // While attackTimer is between 8 and 18 and player 0 has
                                        // no aim, player 0 gets command 1 automatically. This
                                        // happens in steps 6 and 8 and while a part beyond the
                                        // first is highlighted.
                                        if ((tutorialStep == 6 || tutorialStep == 8 || tutorialStep == 1 && cursorIndex > 0)
                                                && units[0].aim == -1 && ball.attackTimer - 6 - 1 < 12
                                                && ball.attackTimer - 6 - 1 > 0) {
                                            units[0].command(1);
                                        }
                                        // In step 8, or with part 3 or 4 highlighted, player 0
                                        // walks to (-5000, 8000) when it is the designated player,
                                        // has no target and has not committed.
                                        if ((tutorialStep == 8 || tutorialStep == 1 && (cursorIndex == 3 || cursorIndex == 4))
                                                && units[0].target == null && designatedPlayer == 0
                                                && !units[0].committed) {
                                            units[0].moveTo(-5000, 8000);
                                        }
                                        if (tutorialStep == 6) {
                                            int sinceStep;
                                            // Step cues compare sinceStep with ==, so each fires
                                            // on one exact tick; this relies on frameCounter
                                            // rising by one per tick. Step 6 locks input from tick
                                            // 24 to 74. At 74 animCode moves on by one, or by two
                                            // when the roll is above 50.
                                            if ((sinceStep = frameCounter - stepStartTick) == 24) {
                                                setInputLocked(true);
                                            }
                                            if (sinceStep == 74) {
                                                animCode++;
                                                if (randomRange(0, 100) > 50) {
                                                    animCode++;
                                                }
                                                animTicks = 0;
                                                setInputLocked(false);
                                            }
                                        }
                                        // The serve demonstration for steps 4 and 5, or part 1
                                        // highlighted, uses player 2 as server. It issues command
                                        // 6 on ticks 11 to 25, a fixed serve setup on tick 43, a
                                        // move of player 0 on tick 64, and in step 4 an input lock
                                        // from 65 to 115.
                                        if (tutorialStep == 4 || tutorialStep == 5 || tutorialStep == 1 && cursorIndex == 1) {
                                            int sinceStep = frameCounter - stepStartTick;
                                            Actor server = units[2];
                                            if (sinceStep > 10 && sinceStep < 26) {
                                                server.target = null;
                                                server.command(6);
                                            } else if (sinceStep == 43) {
                                                // serveState 7 with meter 4 and timer 2 fixes the
                                                // demo serve, instead of the random values a
                                                // computer server draws in serveState 4.
                                                serveState = 7;
                                                serveMeter = 4;
                                                serveTimer = 2;
                                                if (server.state != 4 && subState == 0) {
                                                    server.setState(4);
                                                }
                                            }
                                            if (sinceStep == 64 && (tutorialStep == 4 || tutorialStep == 1 && cursorIndex == 1)) {
                                                units[0].moveTo(units[0].x + 4000, units[0].z - 1500);
                                            }
                                            if (sinceStep == 65 && tutorialStep == 4) {
                                                setInputLocked(true);
                                            }
                                            if (sinceStep == 115 && tutorialStep == 4) {
                                                setInputLocked(false);
                                                animCode = (animCode + 1) % 3;
                                                animTicks = 0;
                                            }
                                        }
                                        int sinceStep;
                                        // Scripted commands for player 0 in step 2, or with part 0
                                        // highlighted, keyed by tick. The bounds are strict, so
                                        // ticks 36, 42 and 49 issue nothing.
                                        if ((tutorialStep == 2 || tutorialStep == 1 && cursorIndex == 0)
                                                && (sinceStep = frameCounter - stepStartTick) > 5) {
                                            if (sinceStep < 15) {
                                                units[0].command(6);
                                            } else if (sinceStep == 24) {
                                                units[0].command(1);
                                            } else if (sinceStep > 30 && sinceStep < 36) {
                                                units[0].command(4);
                                            } else if (sinceStep > 36 && sinceStep < 42) {
                                                units[0].command(5);
                                            } else if (sinceStep > 42 && sinceStep < 49) {
                                                units[0].command(6);
                                            } else if (sinceStep > 49 && sinceStep < 51) {
                                                units[0].command(3);
                                            } else if (sinceStep == 60) {
                                                units[0].command(1);
                                            } else if (sinceStep == 88) {
                                                units[0].command(1);
                                            } else if (sinceStep == 104) {
                                                // On the part list the tick-104 cue is just command
                                                // 1. In step 2 it locks input until tick 154.
                                                if (tutorialStep != 1) {
                                                    setInputLocked(true);
                                                } else {
                                                    units[0].command(1);
                                                }
                                            } else if (sinceStep == 154 && tutorialStep != 1) {
                                                setInputLocked(false);
                                                animCode = (animCode + 1) % 3;
                                                animTicks = 0;
                                                units[0].command(1);
                                            }
                                        }
                                        if (frameCounter - stepStartTick > 20) {
                                            tutorialIntro = false;
                                        }
                                        // setupTutorialStep runs on the tick frameCounter reaches
                                        // stepStartTick. Setting stepStartTick ahead of
                                        // frameCounter delays the reset by that many ticks.
                                        if (stepStartTick == frameCounter) {
                                            setupTutorialStep();
                                        }
                                        if (pendingMode == 0) {
                                            switch (tutorialStep) {
                                                case 0:
                                                    setLabels(100, -1);
                                                    if ((keyState & 0x404) == 0 && (keyState & 0x900) == 0) {
                                                        if ((keyState & 0xc020) != 0) {
                                                            if (cursorIndex == 0) {
                                                                tutorialStep = 1;
                                                                stepStartTick = frameCounter;
                                                                break;
                                                            }
                                                            startNewGame();
                                                        }
                                                        break;
                                                    }
                                                    // Key group 0x404 or 0x900 toggles between the two
                                                    // entries. 0xc020 on entry 0 opens the part list,
                                                    // and on entry 1 starts a new game.
                                                    cursorIndex = (cursorIndex + 1) % 2;
                                                    break;
                                                case 1:
                                                    // Part selection
                                                    setLabels(100, 103);
                                                    if ((keyState & 0x404) != 0) {
                                                        // The cursor wraps over 0 to 4. Moving it restarts
                                                        // the step clock and runs setupTutorialStep, so the
                                                        // scripted demo for the highlighted part starts
                                                        // over.
                                                        cursorIndex = cursorIndex - 1 < 0 ? 4 : cursorIndex - 1;
                                                        stepStartTick = frameCounter;
                                                        if (stripeFlashActive) {
                                                            flashCycle = 2;
                                                        }
                                                        slowMotion = false;
                                                        setupTutorialStep();
                                                    } else if ((keyState & 0x900) != 0) {
                                                        cursorIndex = (cursorIndex + 1) % 5;
                                                        stepStartTick = frameCounter;
                                                        if (stripeFlashActive) {
                                                            flashCycle = 2;
                                                        }
                                                        slowMotion = false;
                                                        setupTutorialStep();
                                                    } else if ((keyState & 0x10000) != 0) {
                                                        startNewGame();
                                                    }
                                                    if ((keyState & 0xc020) != 0) {
                                                        // Entry 4 opens the pause screen on its confirmation
                                                        // (lastChoice 41). Other entries jump to explanation
                                                        // step 2 + 2 * cursorIndex, so entry 3 goes to step
                                                        // 8.
                                                        if (cursorIndex == 4) {
                                                            changeScreen(45);
                                                            lastChoice = 41;
                                                            buttonIndex = 1;
                                                            setLabels(100, 101);
                                                            cursorIndex = 4;
                                                        } else {
                                                            if (stripeFlashActive) {
                                                                flashCycle = 2;
                                                            }
                                                            slowMotion = false;
                                                            tutorialStep = 2 + (cursorIndex << 1);
                                                            animCode = 0;
                                                            animTicks = 0;
                                                            stepStartTick = frameCounter;
                                                            setupTutorialStep();
                                                        }
                                                        clearKeys();
                                                    }
                                                    break;
                                                default:
                                                    // The hint animation advances every 37 ticks (33 in
                                                    // step 8), cycling animCode through 0 to 2.
                                                    // tutorialFrozen holds it.
                                                    if (!tutorialFrozen && ++animTicks >= 37 - (tutorialStep == 8 ? 4 : 0)) {
                                                        animCode = (animCode + 1) % 3;
                                                        animTicks = 0;
                                                    }
                                                    // Even steps are explanations. 0xc020 moves to the
                                                    // practice step that follows and resets the try
                                                    // count.
                                                    if (tutorialStep % 2 == 0) {
                                                        // Explanation step
                                                        setLabels(109, 101);
                                                        if ((keyState & 0xc020) != 0) {
                                                            tutorialStep++;
                                                            animCode = 0;
                                                            clearKeys();
                                                            if (stripeFlashActive) {
                                                                flashCycle = 2;
                                                            }
                                                            slowMotion = false;
                                                            practiceSuccesses = 0;
                                                            setupTutorialStep();
                                                            stepStartTick = frameCounter;
                                                            idleTicks = 0;
                                                            break;
                                                        }
                                                        if ((keyState & 0x10000) != 0) {
                                                            tutorialStep = 1;
                                                            cursorIndex = 0;
                                                            if (stripeFlashActive) {
                                                                flashCycle = 2;
                                                            }
                                                            slowMotion = false;
                                                            setupTutorialStep();
                                                        }
                                                        break;
                                                    }
                                                    // Practice step
                                                    setLabels(111, 101);
                                                    // idleTicks counts ticks without a successful shot,
                                                    // and in step 5 it also resets while player 0 is the
                                                    // hitter. At 36 idle ticks, or 50 in step 5, the
                                                    // hint animation restarts from the beginning.
                                                    if (practiceResult != 1 && (activeHitter != 0 || tutorialStep != 5)) {
                                                        idleTicks++;
                                                    } else {
                                                        idleTicks = 0;
                                                    }
                                                    if (idleTicks == 36 && tutorialStep != 5 || tutorialStep == 5 && idleTicks == 50) {
                                                        animCode = 0;
                                                        animTicks = 0;
                                                    }
                                                    // Key group 0x8000 goes back from a practice step to
                                                    // its explanation.
                                                    if ((keyState & 0x8000) != 0) {
                                                        tutorialStep--;
                                                        animCode = 0;
                                                        clearKeys();
                                                        if (stripeFlashActive) {
                                                            flashCycle = 2;
                                                        }
                                                        slowMotion = false;
                                                        practiceSuccesses = 0;
                                                        setupTutorialStep();
                                                        stepStartTick = frameCounter;
                                                        break;
                                                    }
                                                    if ((keyState & 0x10000) != 0) {
                                                        tutorialStep = 1;
                                                        cursorIndex = 0;
                                                        if (stripeFlashActive) {
                                                            flashCycle = 2;
                                                        }
                                                        slowMotion = false;
                                                        setupTutorialStep();
                                                    }
                                                    break;
                                            }
                                        } else if (pendingMode == 1) {
                                            if (!allPartsDone) {
                                                setLabels(97, -1);
                                            } else {
                                                setLabels(100, -1);
                                                if ((keyState & 0x404) != 0 || (keyState & 0x900) != 0) {
                                                    cursorIndex = (cursorIndex + 1) % 2;
                                                }
                                            }
                                            if ((keyState & 0xc020) != 0) {
                                                if (allPartsDone && cursorIndex == 0) {
                                                    startNewGame();
                                                } else {
                                                    // Returns to the list with the next part
                                                    // highlighted. tutorialStep has already been stepped
                                                    // back to the explanation, so (tutorialStep - 2 >> 1) +
                                                    // 1 is the following part, capped at 4. The
                                                    // subtraction binds before the shift, so step 6
                                                    // gives 3.
                                                    if ((cursorIndex = (tutorialStep - 2 >> 1) + 1) > 4) {
                                                        cursorIndex = 4;
                                                    }
                                                    tutorialStep = 1;
                                                    clearKeys();
                                                    practiceSuccesses = 0;
                                                    setupTutorialStep();
                                                    stepStartTick = frameCounter;
                                                }
                                                pendingMode = 0;
                                            }
                                        }
                                    }
                                    if (!inSkillsScreen && !debugFreeze) {
                                        // Camera
                                        int leadX = 0;
                                        // targetX is the scroll the camera moves toward, in
                                        // pixels. It ends up clamped to -320..0.
                                        int targetX;
                                        // The camera follows the scroll offset of the side holding
                                        // the ball. During touchStage 2 or a fast break it already
                                        // looks at the other side.
                                        if (touchStage != 2 && !fastBreak) {
                                            targetX = scrollOffsets[ballSide];
                                        } else {
                                            targetX = scrollOffsets[(ballSide + 1) % 2];
                                        }
                                        if (mode == 3) {
                                            // In the tutorial the camera stays at 0 for steps
                                            // below 6, unless a part beyond the first is
                                            // highlighted on the list. Otherwise it uses
                                            // demoCameraX. Focus slot 0 is set to 4, the ball.
                                            if (tutorialStep < 6 && (tutorialStep != 1 || cursorIndex <= 0)) {
                                                targetX = 0;
                                            } else {
                                                targetX = demoCameraX;
                                            }
                                            cameraFocus[0] = 4;
                                        } else if (lastShotKind == 7 && designatedPlayer == 0) {
                                            leadX = targetX - (units[0].x > 0 ? 1 : units[0].x < 0 ? -1 : 0) * 60;
                                        }
                                        // While nobody is hitting, focus slot 1 follows whichever
                                        // player on the ball's side stands farther from x = 0. The
                                        // players on side s are 2s and 2s + 1.
                                        if (activeHitter == -1) {
                                            if (Math.abs(units[ballSide << 1].x) > Math.abs(units[(ballSide << 1) + 1].x)) {
                                                cameraFocus[1] = ballSide << 1;
                                            } else {
                                                cameraFocus[1] = (ballSide << 1) + 1;
                                            }
                                        }
                                        // When player 0 serves from side 0 in serveState 3, the
                                        // camera shows the other half, moved 20 pixels by the sign
                                        // of the server's x, and ignores the focus slots.
                                        if (subState == 0 && servingSide == 0 && serveState == 3 && sideServers[servingSide] == 0) {
                                            targetX = scrollOffsets[(servingSide + 1) % 2]
                                                    + (units[sideServers[servingSide]].x > 0 ? 1
                                                    : units[sideServers[servingSide]].x < 0 ? -1 : 0) * 20;
                                        } else if (cameraFocus != null) {
                                            // Keep every focus point inside the visible band
                                            for (int slot = 2; slot >= 0; slot--) {
                                                // Slot 2 is checked first and slot 0 last, so the
                                                // earlier slot wins when two points cannot both fit.
                                                // A value of 4 means the ball, 0 to 3 a player, and
                                                // a negative value an unused slot. Slots 1 and 2
                                                // first add (sign of x * netGap) >> 7 to the point.
                                                if (cameraFocus[slot] >= 0) {
                                                    Marker focus;
                                                    if (cameraFocus[slot] != 4) {
                                                        focus = units[cameraFocus[slot]];
                                                    } else {
                                                        focus = ball;
                                                    }
                                                    int spotX = focus.screenPos[0];
                                                    if (slot > 0) {
                                                        spotX += (focus.x > 0 ? 1 : focus.x < 0 ? -1 : 0) * lockZone >> 7;
                                                    }
                                                    // targetX is shifted just enough to bring the point
                                                    // back into screen x 20..220.
                                                    if (spotX - offsetX + targetX < 20) {
                                                        targetX += 20 - (focus.screenPos[0] - offsetX + targetX);
                                                    }
                                                    if (spotX - offsetX + targetX > 220) {
                                                        targetX -= focus.screenPos[0] - offsetX + targetX - 220;
                                                    }
                                                }
                                            }
                                        }
                                        // targetX is replaced with leadX in two cases: targetX is
                                        // below leadX with player 0 on the x < 0 side after the
                                        // lastShot 7 lead, or targetX is above leadX with player 0
                                        // on the x > 0 side. The tutorial is excluded.
                                        if (mode != 3 && (lastShotKind == 7 && designatedPlayer == 0 && targetX < leadX
                                                && units[0].x < 0 || targetX > leadX && units[0].x > 0)) {
                                            targetX = leadX;
                                        }
                                        if (targetX > 0) {
                                            targetX = 0;
                                        }
                                        if (targetX < -320) {
                                            targetX = -320;
                                        }
                                        // Outside subState 7, which scrolls the view by itself,
                                        // the camera closes a third of the gap per tick and stops
                                        // once within 3 pixels. Moving from 0 toward -120 goes to
                                        // -40, then -66.
                                        if (subState != 7 && Math.abs(offsetX - targetX) >= 4) {
                                            offsetX += (targetX - offsetX) / 3;
                                        }
                                        // cameraBand bands -offsetX into five values from 2 down
                                        // to -2. The replay code uses the same bands.
                                        int dist;
                                        if ((dist = -offsetX) < 50) {
                                            cameraBand = 2;
                                        } else if (dist < 110) {
                                            cameraBand = 1;
                                        } else if (dist < 210) {
                                            cameraBand = 0;
                                        } else if (dist < 260) {
                                            cameraBand = -1;
                                        } else {
                                            cameraBand = -2;
                                        }
                                        // Ball
                                        Ball bl = ball;
                                        // prevPos must be captured before velocity is applied. The
                                        // net check and the floor check both interpolate along the
                                        // segment from prevPos to the new position.
                                        if (!bl.frozen) {
                                            bl.prevPos[0] = bl.x;
                                            bl.prevPos[1] = bl.y;
                                            bl.prevPos[2] = bl.z;
                                            bl.update();
                                            bl.prevScreen[0] = bl.screenPos[0];
                                            bl.prevScreen[1] = bl.screenPos[1];
                                            // In slow motion the ball moves a tenth of its
                                            // velocity per tick, and gravity is not applied
                                            // further down. The arc keeps its shape and simply
                                            // plays slower.
                                            if (!slowMotion) {
                                                bl.x += bl.velX;
                                                bl.y += bl.velY;
                                                bl.z += bl.velZ;
                                            } else {
                                                bl.x += bl.velX / 10;
                                                bl.y += bl.velY / 10;
                                                bl.z += bl.velZ / 10;
                                            }
                                            // 12160 is the far z limit, the same bound zoneMode 2
                                            // puts on the players.
                                            if (bl.z > 12160) {
                                                bl.z = 12160;
                                            }
                                            // A ball that did not move at all this tick switches
                                            // to animation 1, and moving again restores animation
                                            // 0. facing is 1 while x is decreasing.
                                            if (bl.prevPos[0] == bl.x && bl.prevPos[1] == bl.y && bl.prevPos[2] == bl.z) {
                                                bl.setAnimation(1, 0);
                                            } else if (bl.animation == 1) {
                                                bl.setAnimation(0, 0);
                                            }
                                            if (bl.prevPos[0] > bl.x) {
                                                bl.facing = 1;
                                            } else {
                                                bl.facing = 0;
                                            }
                                            if (!slowMotion) {
                                                bl.velY -= bl.gravity;
                                            } else {
                                                bl.setAnimation(0, 0);
                                            }
                                            // ballHigh is cleared as soon as the ball is falling
                                            // below courtHeights[2]. New touches only start while
                                            // it is still set.
                                            if (bl.y < courtHeights[2] && bl.y < bl.prevPos[1]) {
                                                ballHigh = false;
                                            }
                                            if (screenId == 11 && subState == 1) {
                                                // During a rally the hitter is released once the
                                                // ball has dropped below courtHeights[2] and
                                                // passTimer has run out.
                                                if (bl.y < courtHeights[2] && bl.passTimer == 0) {
                                                    clearHitter();
                                                }
                                                actorSlots[7].update();
                                                // push stays all zero unless the ball meets the net,
                                                // and is only added to the velocity on a counted
                                                // contact.
                                                int[] push = new int[3];
                                                boolean hitNet;
                                                // Net collision when the ball crosses x = 0
                                                if ((bl.x > 0 ? 1 : bl.x < 0 ? -1 : 0)
                                                        != (bl.prevPos[0] > 0 ? 1 : bl.prevPos[0] < 0 ? -1 : 0)) {
                                                    boolean inX = false;
                                                    boolean inY = false;
                                                    boolean inZ = false;
                                                    int[] crossing = new int[3];
                                                    int[] current = {bl.x, bl.y, bl.z};
                                                    Ball.crossAtX(crossing, bl.prevPos, current, 0);
                                                    // Offsets of the point where the ball crossed x = 0,
                                                    // measured from (0, 5120, 8960). The ball meets the
                                                    // net only when all three are inside the box below:
                                                    // under 896 in x, 1792 in y and 4992 in z.
                                                    int dx = crossing[0];
                                                    int dy = crossing[1] - 5120;
                                                    int dz = crossing[2] - 8960;
                                                    // Each square is shifted right by 7 twice, dividing
                                                    // it by 128 twice, so an offset of 1280 contributes
                                                    // 1280 * 1280 >> 14 = 100. These int products only
                                                    // stay in range while each offset is below 46341 in
                                                    // magnitude.
                                                    int planar = integerSqrt((long) ((dx * dx >> 7 >> 7) + (dy * dy >> 7 >> 7)), 15);
                                                    int span = integerSqrt((long) ((dz * dz >> 7 >> 7) + (planar * planar >> 7 >> 7)), 15);
                                                    if (896 > Math.abs(dx)) {
                                                        inX = true;
                                                    }
                                                    if (1792 > Math.abs(dy)) {
                                                        inY = true;
                                                    }
                                                    if (4992 > Math.abs(dz)) {
                                                        inZ = true;
                                                    }
                                                    if (inX && inY && inZ) {
                                                        // span is a divisor in the z and y pushes below, so
                                                        // it is raised to 1 when it comes out as 0.
                                                        if (span == 0) {
                                                            span = 1;
                                                        }
                                                        // The push acts only on the axis with the smallest
                                                        // offset. On x it adds -140/128 of velX, so velX =
                                                        // 1280 gets a push of -1400 and ends at -120, a weak
                                                        // rebound. On y and z the push has the sign of the
                                                        // offset, sending the ball away from the centre
                                                        // point.
                                                        if (Math.abs(dx) < Math.abs(dy)) {
                                                            if (Math.abs(dx) < Math.abs(dz)) {
                                                                push[0] = -(bl.velX * 140 >> 7);
                                                                push[1] = 0;
                                                                push[2] = 0;
                                                            } else {
                                                                push[0] = 0;
                                                                push[1] = 0;
                                                                push[2] = dz / span * 384 >> 7;
                                                            }
                                                        } else if (Math.abs(dy) < Math.abs(dz)) {
                                                            push[0] = 0;
                                                            push[1] = dy / span * 768 >> 7;
                                                            push[2] = 0;
                                                        } else {
                                                            push[0] = 0;
                                                            push[1] = 0;
                                                            push[2] = dz / span * 384 >> 7;
                                                        }
                                                        hitNet = true;
                                                    } else {
                                                        hitNet = false;
                                                    }
                                                } else {
                                                    hitNet = false;
                                                }
                                                // netTouched is set by this branch and lets only the
                                                // first net contact act until it is cleared. A
                                                // ghost-trail shot or a ball in animation 6 passes
                                                // through without contact.
                                                if (hitNet && !netTouched && !ghostTrailActive && bl.animation != 6) {
                                                    if (bl.index == 0 && vibrationOn) {
                                                        Display.getDisplay(GloftBEVO.instance).vibrate(300);
                                                    }
                                                    playMusic(33);
                                                    int[] contact = new int[3];
                                                    int[] current = {bl.x, bl.y, bl.z};
                                                    // The ball is put back on the plane x = ±896 on the
                                                    // side it came from (the sign of prevPos x), so it
                                                    // never ends the tick inside the net box.
                                                    Ball.crossAtX(contact, bl.prevPos, current,
                                                            0 + (bl.prevPos[0] > 0 ? 1 : bl.prevPos[0] < 0 ? -1 : 0) * 896);
                                                    ball.setPosition(contact[0], contact[1], contact[2]);
                                                    ball.setAnimation(0, 0);
                                                    bl.velX += push[0];
                                                    bl.velY += push[1];
                                                    bl.velZ += push[2];
                                                    hittingNet = true;
                                                    netTouched = true;
                                                } else {
                                                    // The tick after a net contact ends the spin. Every
                                                    // tick without contact refreshes lastX, which the
                                                    // centre-line check uses.
                                                    if (hittingNet) {
                                                        bl.setSpin(false);
                                                    }
                                                    // Crossing the centre line above the floor resets
                                                    // touchStage to 0. If the last shot was a block
                                                    // (lastShot 13), announcement 15 is also made. The
                                                    // tutorial skips this.
                                                    if (mode != 3
                                                            && (bl.x > 0 && bl.lastX <= 0 || bl.x < 0 && bl.lastX >= 0)
                                                            && bl.y > 0) {
                                                        if (lastShotKind == 13) {
                                                            announce(15);
                                                        }
                                                        touchStage = 0;
                                                    }
                                                    hittingNet = false;
                                                    bl.lastX = bl.x;
                                                }
                                            } else {
                                                hittingNet = false;
                                                bl.lastX = bl.x;
                                            }
                                            if (ghostTrailActive) {
                                                // Two ghost copies trail the ball
                                                Marker source = bl;
                                                Marker ghostA = actorSlots[5];
                                                Marker ghostB = actorSlots[6];
                                                // The two ghosts sit ghostSpacing * 128 apart along
                                                // z. Pattern 0 places both at lower z (2 and 1
                                                // spacings), pattern 1 places one on each side, and
                                                // any other pattern places both at higher z. While
                                                // ghostTimer is non-zero they are hidden on its even
                                                // values, which makes them blink.
                                                if (ghostPattern == 0) {
                                                    if (ghostTimer != 0 && (ghostTimer & 1) == 0) {
                                                        ghostA.playAnimation(-1);
                                                        ghostB.playAnimation(-1);
                                                    } else {
                                                        ghostA.playAnimation(source.animation);
                                                        ghostA.setPosition(source.x, source.y, source.z - (ghostSpacing << 1 << 7));
                                                        ghostA.facing = source.facing;
                                                        ghostB.playAnimation(source.animation);
                                                        ghostB.setPosition(source.x, source.y, source.z - (ghostSpacing << 7));
                                                        ghostB.facing = source.facing;
                                                    }
                                                } else if (ghostPattern == 1) {
                                                    if (ghostTimer != 0 && (ghostTimer & 1) == 0) {
                                                        ghostA.playAnimation(-1);
                                                        ghostB.playAnimation(-1);
                                                    } else {
                                                        ghostA.playAnimation(source.animation);
                                                        ghostA.setPosition(source.x, source.y, source.z - (ghostSpacing << 7));
                                                        ghostA.facing = source.facing;
                                                        ghostB.playAnimation(source.animation);
                                                        ghostB.setPosition(source.x, source.y, source.z + (ghostSpacing << 7));
                                                        ghostB.facing = source.facing;
                                                    }
                                                } else if (ghostTimer != 0 && (ghostTimer & 1) == 0) {
                                                    ghostA.playAnimation(-1);
                                                    ghostB.playAnimation(-1);
                                                } else {
                                                    ghostA.playAnimation(source.animation);
                                                    ghostA.setPosition(source.x, source.y, source.z + (ghostSpacing << 1 << 7));
                                                    ghostA.facing = source.facing;
                                                    ghostB.playAnimation(source.animation);
                                                    ghostB.setPosition(source.x, source.y, source.z + (ghostSpacing << 7));
                                                    ghostB.facing = source.facing;
                                                }
                                                ghostA.update();
                                                ghostB.update();
                                                // A ghostTimer of 0 means the trail has no end yet.
                                                // The floor contact sets it to 10, and the trail is
                                                // removed when it counts back down to 0.
                                                if (ghostTimer > 0 && --ghostTimer == 0) {
                                                    ghostTrailActive = false;
                                                    ghostA.playAnimation(-1);
                                                    ghostB.playAnimation(-1);
                                                }
                                                // The spacing only grows while it is below 8, and
                                                // then in one jump of 10, so from 0 it becomes 10
                                                // and stays there.
                                                if (ghostSpacing < 8) {
                                                    ghostSpacing += 10;
                                                }
                                            }
                                        }
                                        // update runs every tick, whether the ball is frozen or
                                        // not.
                                        bl.update();
                                        // Players
                                        for (int idx = 0; idx < 4; idx++) {
                                            if (idx >= 2 && mode == 3 && tutorialStep != 4 && tutorialStep != 5
                                                    && (tutorialStep != 1 || cursorIndex != 1)) {
                                                units[idx].update();
                                            } else {
                                                Actor unit = units[idx];
                                                if (!unit.frozen) {
                                                    control: switch (unit.index) {
                                                        case 0: {
                                                            // Human-controlled player
                                                            if (unit.action == 3 && !unit.aimSet) {
                                                                // While action 3 has no aim set, the aim follows the
                                                                // ball: aim = 13 - attackTimer, so attackTimer 10
                                                                // gives 3.
                                                                unit.aim = 7 - (ball.attackTimer - 6);
                                                            }
                                                            // In the tutorial player 0 accepts input only in
                                                            // practice steps, the odd steps from 3 up.
                                                            if (mode == 3 && (tutorialStep < 3 || tutorialStep % 2 != 1)) {
                                                                break;
                                                            }
                                                            // Direction codes: 4 and 6 come from key groups
                                                            // 0x404 and 0x900, and 3 and 5 from 0x1010 and
                                                            // 0x2040. Combinations give the diagonals 7 to 10.
                                                            // Keys 2, 8, 0x80 and 0x200 give 7 to 10 directly
                                                            // when no group key is held.
                                                            int dir = -1;
                                                            if ((heldKeys & 0x404) != 0) {
                                                                dir = 4;
                                                            } else if ((heldKeys & 0x900) != 0) {
                                                                dir = 6;
                                                            }
                                                            if ((heldKeys & 0x1010) != 0) {
                                                                if (dir == 4) {
                                                                    dir = 7;
                                                                } else if (dir == 6) {
                                                                    dir = 9;
                                                                } else {
                                                                    dir = 3;
                                                                }
                                                            } else if ((heldKeys & 0x2040) != 0) {
                                                                if (dir == 4) {
                                                                    dir = 8;
                                                                } else if (dir == 6) {
                                                                    dir = 10;
                                                                } else {
                                                                    dir = 5;
                                                                }
                                                            } else if ((heldKeys & 2) != 0) {
                                                                dir = 7;
                                                            } else if ((heldKeys & 8) != 0) {
                                                                dir = 8;
                                                            } else if ((heldKeys & 0x80) != 0) {
                                                                dir = 9;
                                                            } else if ((heldKeys & 0x200) != 0) {
                                                                dir = 10;
                                                            }
                                                            if (dir > -1) {
                                                                if (mode == 3) {
                                                                    idleTicks = 0;
                                                                }
                                                                // On screen 14 a direction moves the unit one step
                                                                // instead of issuing a command. 3 and 5 step x by -1
                                                                // and +1, 4 and 6 step z by +1 and -1, and 7 to 10
                                                                // are the matching diagonals.
                                                                if (screenId != 14) {
                                                                    unit.command(dir);
                                                                } else {
                                                                    switch (dir) {
                                                                        case 3:
                                                                            unit.step(-1, 0);
                                                                            break;
                                                                        case 4:
                                                                            unit.step(0, 1);
                                                                            break;
                                                                        case 5:
                                                                            unit.step(1, 0);
                                                                            break;
                                                                        case 6:
                                                                            unit.step(0, -1);
                                                                            break;
                                                                        case 7:
                                                                            unit.step(-1, 1);
                                                                            break;
                                                                        case 8:
                                                                            unit.step(1, 1);
                                                                            break;
                                                                        case 9:
                                                                            unit.step(-1, -1);
                                                                            break;
                                                                        case 10:
                                                                            unit.step(1, -1);
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                }
                                                            }
                                                            if ((keyState & 0x4020) != 0) {
                                                                if (mode == 3) {
                                                                    idleTicks = 0;
                                                                }
                                                                unit.command(1);
                                                                break;
                                                            }
                                                            // Key 1 during a rally, when player 0 is not the
                                                            // hitter, sets the partner's callForBall to 2, which
                                                            // makes the partner's decision go for the ball.
                                                            // Otherwise it issues command 2.
                                                            if ((keyState & 1) != 0) {
                                                                if (activeHitter != unit.index && subState != 0) {
                                                                    // Partner index is (team << 1) + (index + 1) % 2.
                                                                    // With team 0 for players 0-1 and team 1 for players
                                                                    // 2-3, this pairs 0 with 1 and 2 with 3.
                                                                    units[(unit.team << 1) + (unit.index + 1) % 2].callForBall = 2;
                                                                    break;
                                                                }
                                                                unit.command(2);
                                                            }
                                                            break;
                                                        }
                                                        case 1:
                                                        case 2:
                                                        case 3: {
                                                            // Computer-controlled players
                                                            if (mode == 3 && (tutorialStep == 5 || tutorialStep == 4 || cursorIndex == 1)) {
                                                                break;
                                                            }
                                                            switch (subState) {
                                                                case 0: {
                                                                    // Only the player at servers[servingSide] runs the
                                                                    // serve script.
                                                                    if (sideServers[servingSide] == unit.index) {
                                                                        switch (serveState) {
                                                                            case 1: {
                                                                                // A server with index above 1 aims at player 0's z
                                                                                // three times in four. Otherwise it aims at z = 8576
                                                                                // / r + 2304 with r from 1 to 6, which gives 10880
                                                                                // down to 3733. serveSide then picks at random
                                                                                // between walking to the back line (x = ±25216) and
                                                                                // keeping the current x.
                                                                                int aimZ = unit.index > 1 && randomRange(0, 99) < 75
                                                                                        ? units[0].z : 8576 / randomRange(1, 6) + 2304;
                                                                                if ((aiRoll = randomRange(0, 1)) != 0) {
                                                                                    unit.moveTo(unit.x > 0 ? 25216 : -25216, aimZ);
                                                                                } else {
                                                                                    unit.moveTo(unit.x, aimZ);
                                                                                }
                                                                                serveState = 2;
                                                                                break control;
                                                                            }
                                                                            case 4:
                                                                                // Meter 6 to 10 and timer 4 to 8 are drawn here.
                                                                                // serveSide 1 uses state 5 and the other side state
                                                                                // 4.
                                                                                serveMeter = randomRange(6, 10);
                                                                                serveTimer = randomRange(4, 8);
                                                                                if (aiRoll == 1) {
                                                                                    unit.setState(5);
                                                                                    break control;
                                                                                }
                                                                                unit.setState(4);
                                                                                break control;
                                                                            default:
                                                                                break control;
                                                                        }
                                                                    }
                                                                    // On the serving side, if both partners stand beyond
                                                                    // z 6592 this player takes position 5, and if both
                                                                    // stand short of it, position 3. Otherwise it stays
                                                                    // put.
                                                                    if (servingSide == (unit.x > 0 ? 1 : 0)) {
                                                                        Marker partner = units[(unit.team << 1) + (unit.index + 1) % 2];
                                                                        if (unit.z > 6592 && partner.z > 6592) {
                                                                            unit.takePosition(5);
                                                                            break control;
                                                                        }
                                                                        if (unit.z < 6592 && partner.z < 6592) {
                                                                            unit.takePosition(3);
                                                                        }
                                                                        break control;
                                                                    }
                                                                    // Receivers pick a position from which half (z below
                                                                    // or above 6592) they stand in and which half the
                                                                    // server stands in.
                                                                    Marker server = units[sideServers[servingSide]];
                                                                    if (unit.z < 6592) {
                                                                        if (server.z > 6592) {
                                                                            unit.takePosition(5);
                                                                            break control;
                                                                        }
                                                                        unit.takePosition(8);
                                                                        break control;
                                                                    }
                                                                    if (unit.z > 6592) {
                                                                        if (server.z < 6592) {
                                                                            unit.takePosition(3);
                                                                        } else {
                                                                            unit.takePosition(6);
                                                                        }
                                                                    }
                                                                    break control;
                                                                }
                                                                case 1:
                                                                    // Players on the side without the ball fall back.
                                                                    if (ballSide != (unit.x > 0 ? 1 : 0)) {
                                                                        unit.retreat();
                                                                        break control;
                                                                    }
                                                                    if (activeHitter == -1 && !ghostTrailActive) {
                                                                        if (designatedPlayer == -1) {
                                                                            // Decide whether this player goes for the ball
                                                                            decide: {
                                                                                // Each player decides once per ball and only while
                                                                                // spikeTimer is below spikeLimit. aiDecision 0 is
                                                                                // undecided, 1 stays and 2 goes. A call from the
                                                                                // partner (callForBall) decides for going straight
                                                                                // away.
                                                                                if (unit.aiDecision == 0 && ball.spikeTimer < spikeTimerLimit) {
                                                                                    if (unit.callForBall != 0) {
                                                                                        unit.aiDecision = 2;
                                                                                    } else {
                                                                                        // The zone check is flipped when the predicted
                                                                                        // landing is a close call and a 0-99 roll is below
                                                                                        // aiChance[0] + aiChance[1] * skill / 100. A close
                                                                                        // call is within 476 of z 2304 or z 10880, or within
                                                                                        // 1059 of |x| 19072.
                                                                                        int smartChance = aiChance[0] + aiChance[1] * unit.skill / 100;
                                                                                        int roll = randomRange(0, 99);
                                                                                        boolean goForIt = unit.isInZone(ball.predictions[4][0],
                                                                                                ball.predictions[4][1]);
                                                                                        if ((Math.abs(ball.predictions[4][1] - Ball.COURT_NEAR_Z) >= 476
                                                                                                && Math.abs(ball.predictions[4][1] - Ball.COURT_FAR_Z) >= 476
                                                                                                && Math.abs(Math.abs(ball.predictions[4][0]) - Ball.COURT_X)
                                                                                                >= 1059 ? 0 : 1) != 0 && roll < smartChance) {
                                                                                            goForIt = !goForIt;
                                                                                        }
                                                                                        // leaveChance = 15 + 75 * skill / 100 percent, for
                                                                                        // example 60 at skill 60. If the partner is in state
                                                                                        // 10 and this roll succeeds, the player goes for the
                                                                                        // ball even when it is out of zone or farther than
                                                                                        // the partner.
                                                                                        int leaveChance = 15 + 75 * unit.skill / 100;
                                                                                        boolean mateHasIt = units[(unit.team << 1) + (unit.index + 1) % 2].state
                                                                                                == 10 && randomRange(0, 99) < leaveChance;
                                                                                        check: {
                                                                                            if (goForIt) {
                                                                                                Actor mate = units[(unit.team << 1) + (unit.index + 1) % 2];
                                                                                                // Effort for this player to reach the predicted
                                                                                                // landing point. x is mirrored for players with x >
                                                                                                // 0, so a positive distance always means toward x =
                                                                                                // 0. That direction costs 1 per unit, the other
                                                                                                // direction 270/128 per unit, and z 340/128 per
                                                                                                // unit. A player 1000 away on the far side and 500
                                                                                                // off in z costs 2109 + 1328 = 3437.
                                                                                                int myDx = ball.predictions[4][0] - unit.x;
                                                                                                if (unit.x > 0) {
                                                                                                    myDx = -myDx;
                                                                                                }
                                                                                                int myCost;
                                                                                                if (myDx > 0) {
                                                                                                    myCost = myDx << 7 >> 7;
                                                                                                } else {
                                                                                                    myCost = Math.abs(myDx) * 270 >> 7;
                                                                                                }
                                                                                                myCost += Math.abs(ball.predictions[4][1] - unit.z) * 340 >> 7;
                                                                                                int mateDx = ball.predictions[4][0] - mate.x;
                                                                                                if (mate.x > 0) {
                                                                                                    mateDx = -mateDx;
                                                                                                }
                                                                                                int mateCost;
                                                                                                if (mateDx > 0) {
                                                                                                    mateCost = mateDx << 7 >> 7;
                                                                                                } else {
                                                                                                    mateCost = Math.abs(mateDx) * 270 >> 7;
                                                                                                }
                                                                                                // A tie goes to this player. In the tutorial this
                                                                                                // player always loses the comparison.
                                                                                                boolean closer = myCost <= mateCost
                                                                                                        + (Math.abs(ball.predictions[4][1] - mate.z) * 340 >> 7);
                                                                                                if (mode == 3) {
                                                                                                    closer = false;
                                                                                                }
                                                                                                if (closer) {
                                                                                                    break check;
                                                                                                }
                                                                                            }
                                                                                            if (!mateHasIt) {
                                                                                                unit.aiDecision = 1;
                                                                                                break decide;
                                                                                            }
                                                                                        }
                                                                                        unit.aiDecision = 2;
                                                                                    }
                                                                                }
                                                                            }
                                                                            // Going means walking to predictions[3], not to the
                                                                            // landing point predictions[4] used for the
                                                                            // decision.
                                                                            if (unit.aiDecision == 2) {
                                                                                unit.moveTo(ball.predictions[3][0], ball.predictions[3][1]);
                                                                            }
                                                                        } else if (designatedPlayer == unit.index) {
                                                                            // The designated player walks to the same point
                                                                            // without running the decision.
                                                                            unit.moveTo(ball.predictions[3][0], ball.predictions[3][1]);
                                                                        }
                                                                    }
                                                                    break control;
                                                                default:
                                                                    break control;
                                                            }
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                    // Walk toward the movement target
                                                    if (unit.target != null
                                                            && (unit.state == 1 || unit.state == 0 || unit.state == 8 || subState == 0)) {
                                                        // Movement is one step per tick along the sign of
                                                        // each axis. The target is dropped only when x and z
                                                        // match it exactly.
                                                        int stepX = 0;
                                                        int stepZ = 0;
                                                        if (unit.target[0] < unit.x) {
                                                            stepX = -1;
                                                        } else if (unit.target[0] > unit.x) {
                                                            stepX = 1;
                                                        }
                                                        if (unit.target[1] < unit.z) {
                                                            stepZ = -1;
                                                        } else if (unit.target[1] > unit.z) {
                                                            stepZ = 1;
                                                        }
                                                        unit.step(stepX, stepZ);
                                                        if (unit.target != null && unit.x == unit.target[0]
                                                                && unit.z == unit.target[1]) {
                                                            unit.target = null;
                                                        }
                                                    }
                                                    // A unit that did not move this tick drops from
                                                    // state 1 to 0 and from 3 to 2. moved is then
                                                    // cleared for the next tick.
                                                    if (!unit.moved) {
                                                        if (unit.state == 1) {
                                                            unit.setState(0);
                                                        }
                                                        if (unit.state == 3) {
                                                            unit.setState(2);
                                                        }
                                                    }
                                                    unit.moved = false;
                                                    // Try to start a touch on the ball
                                                    if ((ball.predictions[4][0] > 0 ? 1 : 0) == (unit.x > 0 ? 1 : 0) && subState == 1
                                                            && activeHitter == -1 && (unit.state == 0 || unit.state == 1)) {
                                                        // Reach check: touchStage 2 accepts range 0 or 3.
                                                        // After a ball got past a block (netState ==
                                                        // courtHeights[3]), players with x < 0 use range 1
                                                        // and the rest range 2. Otherwise range 3 is used. A
                                                        // touch also needs a high, live ball on this unit's
                                                        // side, no commitment, spikeTimer below spikeLimit,
                                                        // and an in-court landing after lastShot 11 or 12.
                                                        if ((touchStage == 2 ? unit.inRange(0) || unit.inRange(3)
                                                                : lastBoundary == courtHeights[3] ? unit.x < 0 ? unit.inRange(1) : unit.inRange(2)
                                                                : unit.inRange(3)) && ballHigh && ballSide == (unit.x > 0 ? 1 : 0)
                                                                && !unit.committed && ball.live && ball.spikeTimer < spikeTimerLimit && (lastShotKind != 11
                                                                && lastShotKind != 12 || (lastShotKind == 11 || lastShotKind == 12)
                                                                && Ball.isInCourt(ball.predictions[4][0], ball.predictions[4][1]))) {
                                                            // With no designated player, or with autoHit on
                                                            // while the ball is live, any player in reach tries
                                                            // action 1. Otherwise touchStage decides who acts
                                                            // and how.
                                                            if (designatedPlayer == -1) {
                                                                if (unit.tryAction(1)) {
                                                                    unit.committed = true;
                                                                    cameraFocus[1] = unit.index;
                                                                    activeHitter = unit.index;
                                                                }
                                                            } else if (autoHit && ball.live) {
                                                                if (unit.tryAction(1)) {
                                                                    unit.committed = true;
                                                                    cameraFocus[1] = unit.index;
                                                                    activeHitter = unit.index;
                                                                }
                                                            } else {
                                                                switch (touchStage) {
                                                                    case 0:
                                                                        if (unit.tryAction(1)) {
                                                                            unit.committed = true;
                                                                            cameraFocus[1] = unit.index;
                                                                            activeHitter = unit.index;
                                                                        }
                                                                        break;
                                                                    // At touchStage 1 only the designated player acts.
                                                                    // Player 0 tries action 3 on a fast break, with the
                                                                    // aim marker placed at predictions[0]. A computer
                                                                    // player with index above 1 tries it with chance
                                                                    // chances[3]. Failing that, action 7 is tried, then
                                                                    // action 1.
                                                                    case 1:
                                                                        if (designatedPlayer == unit.index) {
                                                                            boolean started = false;
                                                                            if (fastBreak && unit.index == 0) {
                                                                                started = unit.tryAction(3);
                                                                                int[] screen;
                                                                                projectPoint(screen = new int[2], ball.predictions[0][0], 0,
                                                                                        ball.predictions[0][1]);
                                                                                offsetByCamera(screen);
                                                                                unit.aimSet = false;
                                                                                if (started) {
                                                                                    unit.committed = true;
                                                                                }
                                                                            }
                                                                            if (!started) {
                                                                                int roll = randomRange(0, 99);
                                                                                boolean quick;
                                                                                if (unit.index > 1 && fastBreak && roll < unit.chances[3]
                                                                                        && unit.tryAction(3)) {
                                                                                    unit.aim = unit.pickAim();
                                                                                    quick = true;
                                                                                } else {
                                                                                    quick = false;
                                                                                }
                                                                                if (quick) {
                                                                                    unit.committed = true;
                                                                                } else if (unit.tryAction(7)) {
                                                                                    unit.committed = true;
                                                                                } else if (unit.tryAction(1)) {
                                                                                    unit.committed = true;
                                                                                }
                                                                            }
                                                                            if (unit.committed) {
                                                                                cameraFocus[1] = unit.index;
                                                                                activeHitter = unit.index;
                                                                            }
                                                                        }
                                                                        break;
                                                                    // At touchStage 2, player 0 tries action 3 on a
                                                                    // quick set or fast break and otherwise action 6.
                                                                    // Computer players try action 6, then, with chance
                                                                    // chances[zone] for zones 0 to 2, add action 3 with
                                                                    // a picked aim.
                                                                    case 2:
                                                                        if (designatedPlayer == unit.index) {
                                                                            boolean started = false;
                                                                            if (unit.index == 0) {
                                                                                if (quickSet || fastBreak) {
                                                                                    started = unit.tryAction(3);
                                                                                }
                                                                                if (started) {
                                                                                    int[] screen;
                                                                                    projectPoint(screen = new int[2], ball.predictions[0][0], 0,
                                                                                            ball.predictions[0][1]);
                                                                                    offsetByCamera(screen);
                                                                                    unit.aimSet = false;
                                                                                } else {
                                                                                    started = unit.tryAction(6);
                                                                                }
                                                                            } else {
                                                                                started = unit.tryAction(6);
                                                                            }
                                                                            if (started) {
                                                                                unit.committed = true;
                                                                                cameraFocus[1] = unit.index;
                                                                                activeHitter = unit.index;
                                                                                if (unit.index > 0) {
                                                                                    int chance = 0;
                                                                                    int zone;
                                                                                    if ((zone = unit.zone()) < 3) {
                                                                                        chance = unit.chances[zone];
                                                                                    }
                                                                                    if (randomRange(0, 99) < chance && unit.tryAction(3)) {
                                                                                        unit.aim = unit.pickAim();
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                            // holdTicks restarts at commitment. It is counted
                                                            // further down while the unit stays in state 0.
                                                            if (unit.committed) {
                                                                unit.holdTicks = 0;
                                                            }
                                                        }
                                                    }
                                                    // stallTicks restarts whenever someone is hitting,
                                                    // except after lastShot 3 or 4.
                                                    if (activeHitter != -1 && lastShotKind != 3 && lastShotKind != 4) {
                                                        stallTicks = 0;
                                                    }
                                                    switch (unit.state) {
                                                        case 0:
                                                            if (screenId == 11 && subState == 1) {
                                                                if (unit.target == null && unit.committed) {
                                                                    unit.prepareHit(3);
                                                                }
                                                                // facingMode 0 faces the predicted landing. Any
                                                                // other mode uses direction 0 for x < 0 and 1
                                                                // otherwise.
                                                                if (unit.facingMode == 0) {
                                                                    unit.direction = unit.x > ball.predictions[4][0] ? 1 : 0;
                                                                    break;
                                                                }
                                                                unit.direction = unit.x < 0 ? 0 : 1;
                                                            }
                                                            break;
                                                        case 1:
                                                            if (screenId == 11 && (subState == 0 || subState == 1)) {
                                                                if (unit.facingMode == 0) {
                                                                    unit.direction = unit.x > ball.predictions[4][0] ? 1 : 0;
                                                                    break;
                                                                }
                                                                unit.direction = unit.x < 0 ? 0 : 1;
                                                            }
                                                            break;
                                                        case 4:
                                                            // The serve is released on frame 8, tick 0. The
                                                            // rally starts (subState 1), and a human server
                                                            // walks to (±9536, 6592) on its own side.
                                                            if (unit.frame == 8 && unit.frameTick == 0) {
                                                                unit.serve(11, false);
                                                                unit.zoneMode = 2;
                                                                subState = 1;
                                                                if (unit.index == 0 && mode != 3) {
                                                                    unit.moveTo(9536 * (unit.x > 0 ? 1 : unit.x < 0 ? -1 : 0), 6592);
                                                                }
                                                                lastHitter = unit.index;
                                                            }
                                                            break;
                                                        case 5:
                                                            // Frames 5 to 15 of this serve each move the server
                                                            // 768 toward x = 0, 8448 in all. Frame 12 starts the
                                                            // flash for shot kind 2 at full charge (100), and
                                                            // frame 13 releases the ball.
                                                            if (unit.frame >= 5 && unit.frame < 16 && unit.frameTick == 0) {
                                                                unit.x += (unit.x > 0 ? 1 : 0) == 1 ? -768 : 768;
                                                            }
                                                            if (unit.frame == 12 && unit.frameTick == 0 && unit.shotKind == 2
                                                                    && unit.energy >= 100) {
                                                                stripeFlashActive = true;
                                                                playMusic(36);
                                                                flashLabelIndex = 2;
                                                            }
                                                            if (unit.frame == 13 && unit.frameTick == 0) {
                                                                unit.serve(12, false);
                                                                unit.zoneMode = 2;
                                                                subState = 1;
                                                                if (unit.index == 0 && mode != 3) {
                                                                    unit.moveTo(9536 * (unit.x > 0 ? 1 : unit.x < 0 ? -1 : 0), 6592);
                                                                }
                                                                lastHitter = unit.index;
                                                            }
                                                            break;
                                                        case 8:
                                                            // Slow motion lifts the unit 128 per tick and holds
                                                            // its frame for the first 10 ticks, then drops it
                                                            // back to y 0.
                                                            if (slowMotion) {
                                                                unit.y += 128;
                                                                if (slowMotionTicks < 10) {
                                                                    unit.frame--;
                                                                } else {
                                                                    unit.y = 0;
                                                                }
                                                            } else if (unit.frame == 4) {
                                                                // Frame 4 sets frameDelay to 83 ms, about 12 ticks a
                                                                // second, unless player 0 is in state 10.
                                                                if (units[0].state != 10) {
                                                                    frameDelay = 83;
                                                                }
                                                            } else if (unit.extraFrames > 0 && unit.frame + unit.extraFrames >= 6) {
                                                                // extraFrames extend the hang. Frame 5 is repeated
                                                                // with a lift of 128, while later frames alternate a
                                                                // 384 lift on and off and repeat only on the lifting
                                                                // tick. frame is set back one so the animation
                                                                // update shows the same frame again.
                                                                if (unit.frame == 5) {
                                                                    unit.extraFrames--;
                                                                    unit.frame--;
                                                                    unit.y += 128;
                                                                } else if (!unit.lifted) {
                                                                    unit.extraFrames--;
                                                                    unit.frame--;
                                                                    unit.lifted = true;
                                                                    unit.y += 384;
                                                                } else {
                                                                    unit.lifted = false;
                                                                    unit.y -= 384;
                                                                }
                                                            }
                                                            // frame cannot go below 0. The repeat that could not
                                                            // happen is given back to extraFrames.
                                                            if (unit.frame < 0) {
                                                                unit.lifted = false;
                                                                unit.extraFrames++;
                                                                unit.frame = 0;
                                                            }
                                                            if (unit.animationDone) {
                                                                unit.specialUsed = false;
                                                            }
                                                            break;
                                                        case 9: {
                                                            // Dive, never crossing the net line
                                                            int startSign = unit.x > 0 ? 1 : unit.x < 0 ? -1 : 0;
                                                            // The dash cannot carry the unit across x = 0; it
                                                            // stops at netGap on its starting side. The dash
                                                            // ends at frame 3 for diveKind 4 and at frame 4
                                                            // otherwise.
                                                            unit.x += unit.dashX;
                                                            unit.z += unit.dashZ;
                                                            if (startSign != (unit.x > 0 ? 1 : unit.x < 0 ? -1 : 0)) {
                                                                unit.x = lockZone * startSign;
                                                            }
                                                            unit.step(0, 0);
                                                            if (unit.diveKind == 4) {
                                                                if (unit.frame == 3) {
                                                                    unit.dashX = 0;
                                                                    unit.dashZ = 0;
                                                                }
                                                                break;
                                                            }
                                                            if (unit.frame == 4) {
                                                                unit.dashX = 0;
                                                                unit.dashZ = 0;
                                                            }
                                                            break;
                                                        }
                                                        // Block contact happens only on frames 2 to 5,
                                                        // within 1664 in x, within 3200 of the point 9216
                                                        // above the unit in y and within 1536 in z.
                                                        // blockDone allows only one contact per block, and a
                                                        // ghost-trail ball is never blocked.
                                                        case 10:
                                                            // Block
                                                            if (unit.frame >= 2 && unit.frame <= 5
                                                                    && Math.abs(ball.x - unit.x) < 1664
                                                                    && Math.abs(ball.y - (unit.y + 9216)) < 3200
                                                                    && Math.abs(ball.z - unit.z) < 1536 && !unit.blockDone
                                                                    && !ghostTrailActive) {
                                                                playMusic(30);
                                                                // A ball in animation 6 bounces straight back at
                                                                // 35/128 of its vertical speed, with no pass roll.
                                                                if (ball.animation == 6) {
                                                                    ball.velY = ball.velY * -35 >> 7;
                                                                } else if (!ghostTrailActive) {
                                                                    // Chance that the ball gets past the block: 90 -
                                                                    // blocker skill + attacker strength / 10, capped at
                                                                    // 38, against a roll of 0 to 128. Skill 70 and
                                                                    // strength 80 give 28. On a pass the ball keeps
                                                                    // going, slowed and scattered, and netState marks
                                                                    // the passed block so the next reach check uses the
                                                                    // block ranges. Otherwise the ball goes back at half
                                                                    // speed with its z speed cut to a quarter.
                                                                    int baseChance = 90 - unit.skill;
                                                                    int power = units[lastHitter].strength;
                                                                    int passChance;
                                                                    if ((passChance = baseChance + power / 10) > 38) {
                                                                        passChance = 38;
                                                                    }
                                                                    if (randomRange(0, 128) < passChance) {
                                                                        ball.velX = ball.velX
                                                                                * randomRange(20 + power / 20, 50 + power / 20) >> 7;
                                                                        ball.velY = ball.velY * randomRange(-90 + power / 10, -45) >> 7;
                                                                        ball.velZ = ball.velZ * randomRange(20, 70 + power / 10) >> 7;
                                                                        lastBoundary = courtHeights[3];
                                                                    } else {
                                                                        // A hard block adds 5 ticks to endDelay. When
                                                                        // endDelay runs out, frameDelay is set to 83 ms.
                                                                        endDelay += 5;
                                                                        if (unit.index == 0 && vibrationOn) {
                                                                            Display.getDisplay(GloftBEVO.instance).vibrate(300);
                                                                        }
                                                                        stripeFlashActive = true;
                                                                        flashCycle = 2;
                                                                        ball.velX = -(ball.velX / 2);
                                                                        ball.velZ /= 4;
                                                                    }
                                                                }
                                                                // After any block, the blocker's partner becomes the
                                                                // receiver and the touches start over. The ball
                                                                // counts as last hit by the blocker, on the
                                                                // blocker's side, with lastShot 13 marking the
                                                                // block.
                                                                advanceTouch((unit.team << 1) + (unit.index + 1) % 2);
                                                                clearHighlights();
                                                                unit.blockDone = true;
                                                                lastHitter = unit.index;
                                                                ballSide = unit.x > 0 ? 1 : 0;
                                                                lastShotKind = 13;
                                                                ball.velY /= 4;
                                                                ball.setSpin(false);
                                                                ball.setAnimation(0, 0);
                                                                clearHitter();
                                                            }
                                                            break;
                                                        case 11:
                                                            // State 11 uses a larger contact box than a block.
                                                            // Every contact sends the ball back at half speed in
                                                            // x, cuts y and z speed to a quarter and sets
                                                            // hitFlag to 1.
                                                            if (unit.frame >= 2 && unit.frame <= 5
                                                                    && Math.abs(ball.x - unit.x) < 2304
                                                                    && Math.abs(ball.y - (unit.y + 10496)) < 15872
                                                                    && Math.abs(ball.z - unit.z) < 4992 && !unit.blockDone) {
                                                                hitFlag = 1;
                                                                if (unit.index == 0 && vibrationOn) {
                                                                    Display.getDisplay(GloftBEVO.instance).vibrate(300);
                                                                }
                                                                stripeFlashActive = true;
                                                                flashCycle = 2;
                                                                playMusic(30);
                                                                ball.setAnimation(0, 0);
                                                                ball.velX = -(ball.velX / 2);
                                                                ball.velZ /= 4;
                                                                ball.velY /= 4;
                                                                unit.blockDone = true;
                                                                ball.setSpin(false);
                                                                clearHitter();
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // A finished animation returns the unit to state 0,
                                                    // except in states 2 and 3, which persist.
                                                    if (unit.animationDone && unit.state != 2 && unit.state != 3) {
                                                        unit.setState(0);
                                                    }
                                                    int distX = Math.abs(unit.x);
                                                    int sideSign = unit.x > 0 ? 1 : unit.x < 0 ? -1 : 0;
                                                    // zoneMode 2 keeps the unit on its own half, with
                                                    // |x| between netGap and 25216 and z between 1024
                                                    // and 12160.
                                                    switch (unit.zoneMode) {
                                                        case 2:
                                                            if (distX < lockZone) {
                                                                unit.x = lockZone * sideSign;
                                                            } else if (distX > 25216) {
                                                                unit.x = sideSign * 25216;
                                                            }
                                                            if (unit.z < 1024) {
                                                                unit.z = 1024;
                                                                break;
                                                            }
                                                            if (unit.z > 12160) {
                                                                unit.z = 12160;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    unit.facing = unit.direction;
                                                    // holdTicks counts ticks a committed unit spends
                                                    // standing in state 0.
                                                    if (unit.committed && unit.state == 0) {
                                                        unit.holdTicks++;
                                                    }
                                                }
                                                unit.update();
                                            }
                                        }
                                        switch (subState) {
                                            case 0:
                                                // Serve
                                                if (mode == 3 && !tutorialFrozen || mode != 3) {
                                                    Actor server = units[sideServers[servingSide]];
                                                    switch (serveState) {
                                                        case 2:
                                                            // A computer server starts its meter once it has
                                                            // reached its spot. The tutorial drives the serve
                                                            // itself.
                                                            if (server.index > 0 && server.target == null && mode != 3) {
                                                                serveState = 4;
                                                            }
                                                            break;
                                                        case 4:
                                                            // The meter rises to 10, falls back, and bounces at
                                                            // 1 rather than 0: 9, 10, 9, ..., 1, 2.
                                                            if (serveMeterRising) {
                                                                serveMeter++;
                                                            } else {
                                                                serveMeter--;
                                                            }
                                                            if (serveMeter >= 10) {
                                                                serveMeter = 10;
                                                                serveMeterRising = false;
                                                                break;
                                                            }
                                                            if (serveMeter <= 0) {
                                                                serveMeter = 1;
                                                                serveMeterRising = true;
                                                            }
                                                            break;
                                                        case 5:
                                                            // Five ticks in serveState 5 lead to serveState 6.
                                                            if (++countdown == 5) {
                                                                serveState = 6;
                                                                serveAimOut = false;
                                                            }
                                                            break;
                                                        case 6:
                                                            // autoServe fires when serveTimer runs out. A timer
                                                            // above 16 fires it on the first tick.
                                                            if (--serveTimer > 0 && serveTimer <= 16) {
                                                                break;
                                                            }
                                                            advanceServe();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // While player 0 serves outside the tutorial,
                                                    // idleStart is moved up every 100 ticks.
                                                    if (server.index == 0 && idleStart + 100 < frameCounter && mode != 3) {
                                                        idleStart = frameCounter;
                                                    }
                                                }
                                                break;
                                            case 2:
                                                // Point scored: slide in, then drop and bounce the score
                                                if (!scoreSlideDone) {
                                                    // slideStep is half the remaining distance, (d << 6)
                                                    // >> 7. Once that rounds to 0 the slide snaps to 80.
                                                    // From 0 the slide goes 40, 60, 70, 75, 77, 78, 79,
                                                    // 80.
                                                    int slideStep;
                                                    if ((slideStep = (80 - scoreSlideX) << 6 >> 7) == 0) {
                                                        scoreSlideX = 80;
                                                        scoreSlideDone = true;
                                                        break;
                                                    }
                                                    scoreSlideX += slideStep;
                                                    break;
                                                }
                                                // After the slide, the score falls with a speed kept
                                                // in 1/128 pixels. The speed grows by 900 each tick,
                                                // and the score bounces when it reaches 80.
                                                droppingScoreY += droppingScoreSpeed >> 7;
                                                droppingScoreSpeed += 900;
                                                if (droppingScoreY >= 80) {
                                                    if (!scoreLanded) {
                                                        // The point is added once, on the first impact of
                                                        // the dropping score. servingSide already holds the
                                                        // rally winner here, because the landing code sets
                                                        // it.
                                                        int side = servingSide;
                                                        setScores[side]++;
                                                        // When both sides are one point short, the target
                                                        // grows by one, up to pointsCap. A set to 7 at 6-6
                                                        // becomes a set to 8, and so on up to 10. From then
                                                        // on the next point at 9-9 ends the set.
                                                        if (setScores[0] == setPointTarget - 1 && setScores[1] == setPointTarget - 1
                                                                && setPointTarget < pointsCap) {
                                                            comboCode = 5;
                                                            setPointTarget++;
                                                        }
                                                        // Winning a set resets both scores to 0. The next
                                                        // set is to 7 with cap 10 until more than two sets
                                                        // have been played, and after that to 5 with cap 7.
                                                        if (setScores[side] == setPointTarget) {
                                                            setsWon[side]++;
                                                            setScores[0] = 0;
                                                            setScores[1] = 0;
                                                            queueMessage(2);
                                                            if (++currentSetNumber > 2) {
                                                                setPointTarget = 5;
                                                                pointsCap = 7;
                                                            } else {
                                                                setPointTarget = 7;
                                                                pointsCap = 10;
                                                            }
                                                            // Music restarts unless this set gave the side its
                                                            // second set.
                                                            if (setsWon[side] != 2) {
                                                                stopLoop();
                                                            }
                                                        } else if (setScores[side] + 1 == setPointTarget) {
                                                            // With one point left to win the set, comboCode is 4
                                                            // for a side that already has a set and 3 otherwise.
                                                            // The extension above uses 5.
                                                            if (setsWon[side] == 1) {
                                                                comboCode = 4;
                                                            } else {
                                                                comboCode = 3;
                                                            }
                                                        }
                                                    }
                                                    scoreLanded = true;
                                                    droppingScoreY = 80;
                                                    // Each bounce keeps 30/128 of the speed and reverses
                                                    // it, and the drop stops once that is under 512. A
                                                    // speed of 4000 becomes -937 and keeps bouncing;
                                                    // 2000 becomes -468 and stops.
                                                    if (Math.abs(droppingScoreSpeed = -(droppingScoreSpeed * 30 >> 7)) < 512) {
                                                        droppingScoreSpeed = 0;
                                                    }
                                                }
                                                break;
                                            case 4:
                                                playerSprite.animationDone = true;
                                                if (playerSprite.animationDone) {
                                                    if (hintsEnabled) {
                                                        pendingStage = 3;
                                                    } else {
                                                        pendingStage = 0;
                                                    }
                                                    // Stage 2 follows 30 ticks later, then pendingStage:
                                                    // 3 when hints are on, 0 otherwise.
                                                    actionDeadline = frameCounter + 30;
                                                    changeStage(2);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Message queue
                                        if ((!playerSprite.animationDone && messageQueue[0] == 12 || messageStep >= 0)
                                                && messageQueue[0] != -1) {
                                            // messageQueue is a three-entry queue, with -1 for
                                            // empty and the head in slot 0. The head advances
                                            // messageStep once a tick, pausing 5 ticks at step 7,
                                            // and is dropped at step 16. Entry 12 is dropped
                                            // instead when playerSprite's animation has finished.
                                            if (messageStep == 16 || playerSprite.animationDone && messageQueue[0] == 12) {
                                                for (int slot = 0; slot < 2; slot++) {
                                                    messageQueue[slot] = messageQueue[slot + 1];
                                                }
                                                messageQueue[2] = -1;
                                                messageStep = -1;
                                                messagePauseTimer = 0;
                                                // subState 5 waits for messageQueueEmpty before leaving the
                                                // match.
                                                if (messageQueue[0] == -1) {
                                                    messageQueueEmpty = true;
                                                } else {
                                                    messageQueueEmpty = false;
                                                    if (messageQueue[0] == 12) {
                                                        playerSprite.setAnimation(0, -1);
                                                    }
                                                }
                                            }
                                            if (messagePauseTimer > 0) {
                                                messagePauseTimer--;
                                            } else if (++messageStep == 7 && messagePauseTimer == 0) {
                                                messagePauseTimer = 5;
                                            }
                                        }
                                        // Banner slides in, pauses, then leaves
                                        if (bannerVisible) {
                                            // The banner slides in by halving its distance to x
                                            // 120 and snaps there when the step rounds to 0. It
                                            // then waits 6 ticks and moves 3 right, after which
                                            // each tick adds roughly its own distance from 120
                                            // until it passes 290: 123, 125, 129, 137, 153, 185,
                                            // 249, 377.
                                            if (bannerX != 120) {
                                                int prevX = bannerX;
                                                if (bannerHoldTicks == 0) {
                                                    bannerX += (120 - bannerX) << 6 >> 7;
                                                } else {
                                                    bannerX += ((bannerX - 120) << 6 >> 7) << 1;
                                                }
                                                if (prevX == bannerX && bannerHoldTicks == 0) {
                                                    bannerX = 120;
                                                }
                                                if (bannerX > 290) {
                                                    bannerVisible = false;
                                                }
                                            } else if (++bannerHoldTicks == 6) {
                                                bannerX += 3;
                                            }
                                        }
                                        // The scheduled stage change fires only on the exact tick,
                                        // so actionDeadline must be set ahead of frameCounter.
                                        if (actionDeadline == frameCounter) {
                                            changeStage(pendingStage);
                                        }
                                        // Ball effect timers tick down once per tick and stand
                                        // still in slow motion or while the tutorial is frozen.
                                        // Each timer cues effects on the players at fixed
                                        // remaining counts.
                                        if (!tutorialFrozen) {
                                            // Ball effect timers
                                            Ball timers = ball;
                                            if (timers.spikeTimer != 0 && !slowMotion) {
                                                timers.spikeTimer--;
                                                if (timers.spikeTimer == 0) {
                                                    units[1].cue(10);
                                                    units[spikerIndex].cue(7);
                                                } else if (timers.spikeTimer == 5) {
                                                    units[1].cue(9);
                                                } else if (timers.spikeTimer == 1) {
                                                    units[1].cue(8);
                                                } else if (timers.spikeTimer == 4 && units[spikerIndex].state == 8
                                                        && units[spikerIndex].energy >= 100
                                                        && (units[spikerIndex].characterIndex == 3 || units[spikerIndex].characterIndex == 0
                                                        || mode == 3)
                                                        && !units[spikerIndex].specialUsed) {
                                                    // With 4 ticks left on spikeTimer, a unit in state 8
                                                    // with full charge and an unused special starts slow
                                                    // motion, provided it is character 0 or 3 (any
                                                    // character in the tutorial). slowMotionKind is set
                                                    // to the character, or to 3 in the tutorial.
                                                    slowMotion = true;
                                                    stripeFlashActive = true;
                                                    if (mode == 3) {
                                                        flashLabelIndex = 3;
                                                    } else {
                                                        flashLabelIndex = units[spikerIndex].characterIndex;
                                                    }
                                                    slowMotionTicks = 0;
                                                    playMusic(36);
                                                }
                                            }
                                            if (timers.attackTimer != 0) {
                                                if (!slowMotion) {
                                                    timers.attackTimer--;
                                                    if (activeHitter != -1) {
                                                        // If player 0 has not set an aim by 6 ticks left on
                                                        // action 3 or 4, action 7 is tried at touchStage 1
                                                        // and action 6 at touchStage 2.
                                                        if (timers.attackTimer <= 6 && !units[activeHitter].aimSet && activeHitter == 0
                                                                && (units[activeHitter].action == 3 || units[activeHitter].action == 4)) {
                                                            if (touchStage == 1) {
                                                                units[activeHitter].tryAction(7);
                                                            } else if (touchStage == 2) {
                                                                units[activeHitter].tryAction(6);
                                                            }
                                                        }
                                                        if (timers.attackTimer == 6) {
                                                            units[activeHitter].cue(3);
                                                        } else if (timers.attackTimer == 7) {
                                                            // Effects on players 2 and 3 apply only when player
                                                            // 0 or 1 is the hitter.
                                                            if (activeHitter < 2) {
                                                                units[2].cue(9);
                                                                units[3].cue(9);
                                                            }
                                                        } else if (timers.attackTimer == 3) {
                                                            if (activeHitter < 2) {
                                                                units[2].cue(8);
                                                                units[3].cue(8);
                                                            }
                                                        } else if (timers.attackTimer == 4) {
                                                            if (activeHitter != -1 && units[activeHitter].state == 8
                                                                    && units[activeHitter].energy >= 100
                                                                    && (units[activeHitter].characterIndex == 3
                                                                    || units[activeHitter].characterIndex == 0 || mode == 3)
                                                                    && !units[activeHitter].specialUsed) {
                                                                if (units[activeHitter].index == 0) {
                                                                    announce(11);
                                                                }
                                                                slowMotion = true;
                                                                stripeFlashActive = true;
                                                                if (mode == 3) {
                                                                    flashLabelIndex = 3;
                                                                } else {
                                                                    flashLabelIndex = units[activeHitter].characterIndex;
                                                                }
                                                                slowMotionTicks = 0;
                                                                playMusic(36);
                                                            }
                                                        } else if (timers.attackTimer == 0) {
                                                            if (activeHitter < 2) {
                                                                units[2].cue(8);
                                                                units[3].cue(8);
                                                            }
                                                            units[activeHitter].cue(7);
                                                        }
                                                    }
                                                } else if (++slowMotionTicks == 10) {
                                                    // Slow motion ends after 10 ticks of this counter,
                                                    // which only runs while attackTimer is non-zero.
                                                    slowMotion = false;
                                                }
                                            }
                                            if (timers.setShotTimer != 0 && !slowMotion) {
                                                timers.setShotTimer--;
                                                if (activeHitter != -1) {
                                                    if (timers.setShotTimer == 3) {
                                                        units[activeHitter].cue(2);
                                                    }
                                                    if (timers.setShotTimer == 0) {
                                                        units[activeHitter].cue(6);
                                                    }
                                                }
                                            }
                                            if (timers.passTimer != 0 && !slowMotion) {
                                                timers.passTimer--;
                                                if (activeHitter != -1) {
                                                    if (timers.passTimer == 5) {
                                                        units[activeHitter].cue(0);
                                                    }
                                                    if (timers.passTimer == 0) {
                                                        units[activeHitter].cue(4);
                                                    }
                                                }
                                            }
                                            if (timers.blinkTimer != 0 && !slowMotion) {
                                                timers.blinkTimer--;
                                                // The blink effect is applied while blinkTimer is at
                                                // 2, 1 and 0, and cleared at 0. Outside screen 11
                                                // only player 0 gets it, through cueFacingBall. The
                                                // tutorial leaves players 2 and 3 alone.
                                                if (timers.blinkTimer <= 2 && timers.blinkTimer >= -2) {
                                                    if (screenId == 11) {
                                                        units[0].cue(1);
                                                        units[1].cue(1);
                                                        if (mode != 3) {
                                                            units[2].cue(1);
                                                            units[3].cue(1);
                                                        }
                                                    } else {
                                                        units[0].cueFacingBall(1, timers);
                                                    }
                                                }
                                                if (timers.blinkTimer == 0) {
                                                    if (screenId == 11) {
                                                        units[0].cue(5);
                                                        units[1].cue(5);
                                                        if (mode != 3) {
                                                            units[2].cue(5);
                                                            units[3].cue(5);
                                                        }
                                                    } else {
                                                        units[0].cueFacingBall(5, timers);
                                                    }
                                                }
                                            }
                                        }
                                        // Ball touches the ground
                                        Ball landed = ball;
                                        // The floor is at y 512. On screen 14 ignoreGround is not
                                        // consulted. The contact point is interpolated on the line
                                        // from prevPos, so the bounce starts exactly on the floor
                                        // rather than below it.
                                        if (subState != 0 && !tutorialFrozen && (landed.y <= 512 && !landed.ignoreGround
                                                && screenId != 14 || landed.y <= 512 && screenId == 14)) {
                                            int[] hit = new int[3];
                                            int[] current = {landed.x, landed.y, landed.z};
                                            Ball.crossAtY(hit, landed.prevPos, current, 512);
                                            landed.x = hit[0];
                                            landed.y = 512;
                                            landed.z = hit[2];
                                            if (effectActive) {
                                                effectEnd = frameCounter + 6;
                                            }
                                            // Rally result, sounds and impact marks are handled
                                            // only for the first floor contact; later contacts
                                            // only bounce.
                                            if (!landed.bounced) {
                                                if (screenId == 11 && subState == 1 && mode != 3) {
                                                    Marker hitter = units[lastHitter];
                                                    if (!rallyDecided) {
                                                        // Decide which side wins the rally
                                                        int side;
                                                        // Rally winner, as a side index (1 for x > 0, 0
                                                        // otherwise). A ball out of court goes against the
                                                        // last hitter's side. A live ball in court goes
                                                        // against the side whose half it landed in. A dead
                                                        // ball in court goes against the hitter's side.
                                                        if (!Ball.isInCourt(landed.x, landed.z)) {
                                                            if (hitter.x >= 0) {
                                                                side = 0;
                                                            } else {
                                                                side = 1;
                                                            }
                                                        } else if (landed.x < 0) {
                                                            if (!landed.live && hitter.x >= 0) {
                                                                side = 0;
                                                            } else {
                                                                side = 1;
                                                            }
                                                        } else if (landed.live || hitter.x > 0) {
                                                            side = 0;
                                                        } else {
                                                            side = 1;
                                                        }
                                                        // When the serve changes sides, the winning side's
                                                        // serve passes to the partner of whoever served for
                                                        // it last.
                                                        if (servingSide != side) {
                                                            sideServers[side] = (units[sideServers[side]].team << 1) + (sideServers[side] + 1) % 2;
                                                        }
                                                        servingSide = side;
                                                        rallyDecided = true;
                                                        pendingStage = 2;
                                                        actionDeadline = frameCounter + 8;
                                                        // Stage 4 replaces stage 2, on a 3-tick deadline
                                                        // instead of 8, in two cases. The first is lastShot
                                                        // 3 or 4 by player 0 that lands live inside the
                                                        // court on the x > 0 half when a 0-99 roll beats
                                                        // outChance, or that is a perfect hit. The second is
                                                        // lastShot 13 or 5 with units[0].perfectHit set.
                                                        if ((lastShotKind == 3 || lastShotKind == 4) && lastHitter == 0 && (gate < randomRange(0, 99)
                                                                && Ball.isInCourt(ball.x, ball.z) && (ball.x > 0 ? 1 : 0) != 0
                                                                && ball.live || units[0].perfectHit) || lastShotKind == 13 && units[0].perfectHit
                                                                || lastShotKind == 5 && units[0].perfectHit) {
                                                            pendingStage = 4;
                                                            actionDeadline = frameCounter + 3;
                                                        }
                                                    }
                                                }
                                                if (lastHitter > 1 && hitFlag != -1 && (lastShotKind == 3 || lastShotKind == 4 || lastShotKind == 13)
                                                        && vibrationOn) {
                                                    Display.getDisplay(GloftBEVO.instance).vibrate(300);
                                                }
                                                // An out-of-court landing raises event 11 unless
                                                // stage 4 is still pending.
                                                if (screenId == 11 && !Ball.isInCourt(landed.x, landed.z) && subState == 1 && mode != 3
                                                        && (pendingStage != 4 || actionDeadline < frameCounter)) {
                                                    queueMessage(11);
                                                }
                                                // In the tutorial a landing ends the try.
                                                // stepStartTick is set 10 ticks ahead, so the
                                                // setupTutorialStep call keyed on stepStartTick resets the
                                                // court 10 ticks later, and all step timings count
                                                // from there.
                                                if (screenId == 11 && mode == 3 && tutorialStep >= 1 && practiceResult == 0) {
                                                    stepStartTick = frameCounter + 10;
                                                    switch (tutorialStep) {
                                                        case 3:
                                                        case 7:
                                                        case 9:
                                                            // A practice shot succeeds when the ball lands live
                                                            // and inside the court, with its predicted landing
                                                            // on the x > 0 half. The first success marks the
                                                            // part done: step 3 is part 0, 5 is 1, 7 is 2 and 9
                                                            // is 3. The second success opens the prompt and
                                                            // steps back to the explanation.
                                                            if ((ball.predictions[4][0] > 0 ? 1 : 0) == 1 && landed.live
                                                                    && Ball.isInCourt(ball.x, ball.z)) {
                                                                practiceResult = 1;
                                                                if (++practiceSuccesses == 2 && tutorialStep >= 3 && tutorialStep % 2 == 1) {
                                                                    pendingMode = 1;
                                                                    tutorialStep--;
                                                                    break;
                                                                }
                                                                if (practiceSuccesses == 1) {
                                                                    markPartDone(tutorialStep - 3 >> 1);
                                                                }
                                                                break;
                                                            }
                                                            practiceResult = 2;
                                                            break;
                                                        // In step 5 any landing counts as a miss.
                                                        case 5:
                                                            practiceResult = 2;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                if (subState != 0 && subState != 7) {
                                                    playMusic(33);
                                                }
                                                // Impact kind 4 is used when the ball moved more
                                                // than 450 in x this tick, and 5 otherwise. Both
                                                // directions of travel use the same kinds.
                                                boolean hard = Math.abs(landed.prevPos[0] - landed.x) > 450;
                                                if (landed.prevPos[0] > landed.x) {
                                                    if (hard) {
                                                        landed.addImpact(landed.x, 0, landed.z, 4);
                                                    } else {
                                                        landed.addImpact(landed.x, 0, landed.z, 5);
                                                    }
                                                } else if (hard) {
                                                    landed.addImpact(landed.x, 0, landed.z, 4);
                                                } else {
                                                    landed.addImpact(landed.x, 0, landed.z, 5);
                                                }
                                                if (lastShotKind == 3 && lastHitter == 0 && Ball.isInCourt(ball.x, ball.z)
                                                        && (ball.x > 0 ? 1 : 0) != 0 && screenId == 11 && ball.live) {
                                                    announce(1);
                                                }
                                            }
                                            if (landed.animation == 6) {
                                                landed.setAnimation(0, 0);
                                            }
                                            if (ghostTrailActive) {
                                                ghostTimer = 10;
                                            }
                                            // Bounce with damping
                                            landed.velY = -landed.velY * 35 >> 7;
                                            // Together with the vertical bounce above, which keeps
                                            // 35/128 of velY reversed, the ground keeps 60/128 of
                                            // the horizontal speed. velY = -2000 becomes 546.
                                            // Speeds under 60 across, or under one gravity step
                                            // vertically, are zeroed so the ball comes to rest.
                                            landed.velX = landed.velX * 60 >> 7;
                                            landed.velZ = landed.velZ * 60 >> 7;
                                            if (landed.velX > -60 && landed.velX < 60) {
                                                landed.velX = 0;
                                            }
                                            if (landed.velY > -landed.gravity && landed.velY < landed.gravity) {
                                                landed.velY = 0;
                                            }
                                            if (landed.velZ > -60 && landed.velZ < 60) {
                                                landed.velZ = 0;
                                            }
                                            ballHigh = false;
                                            landed.bounced = true;
                                            landed.update();
                                        }
                                        // Entry 2 of each spark fades by 2 a tick, down to 0.
                                        for (int idx = 0; idx < 8; idx++) {
                                            sparks[idx][2] -= 2;
                                            if (sparks[idx][2] < 0) {
                                                sparks[idx][2] = 0;
                                            }
                                        }
                                        if (effectEnd == frameCounter) {
                                            effectActive = false;
                                        }
                                        // While the effect is on, one trail point is left at the
                                        // ball and one halfway back to last tick's screen
                                        // position.
                                        if (effectActive) {
                                            spawnTrail(ball.screenPos[0], ball.screenPos[1], 7);
                                            for (int idx = 0; idx < 1; idx++) {
                                                spawnTrail(ball.prevScreen[0] + ((ball.screenPos[0] - ball.prevScreen[0]) << 6 >> 7),
                                                        ball.prevScreen[1] + ((ball.screenPos[1] - ball.prevScreen[1]) << 6 >> 7), 8);
                                            }
                                        }
                                        if (tipTicks > 0) {
                                            tipTicks--;
                                        }
                                    }
                                    // When endDelay counts down to 0, frameDelay is set to 83 ms.
                                    if (endDelay > 0 && --endDelay == 0) {
                                        frameDelay = 83;
                                    }
                                    // subState 5 waits for the message queue to empty, then goes
                                    // to stage 8 in mode 1 and stage 6 in mode 0.
                                    if (subState == 5) {
                                        if (messageQueueEmpty) {
                                            if (mode == 1) {
                                                changeStage(8);
                                                break;
                                            }
                                            if (mode == 0) {
                                                changeStage(6);
                                            }
                                        }
                                        break;
                                    }
                                    if (subState != 7 && subState != 8) {
                                        break;
                                    }
                                    // End-of-match transition
                                    if (++animTimer == 45 && subState == 7 || animTimer == 32 && subState == 8) {
                                        // Curtains start closing at tick 45 of subState 7 or tick
                                        // 32 of subState 8. The bars move to -1 and 321.
                                        endCurtainTargets[0][0] = -14592;
                                        endCurtainTargets[1][0] = -14592;
                                        endCurtainTargets[2][0] = 45312;
                                        endCurtainTargets[3][0] = 45312;
                                        endBarTargetY[0] = -1;
                                        endBarTargetY[1] = -1;
                                        endBarTargetY[2] = 321;
                                        endBarTargetY[3] = 321;
                                    }
                                    // subState 7 scrolls the view by scrollSpeed down to -319,
                                    // then turns back at 8 pixels a tick and stops at -160,
                                    // returning to stage 0.
                                    if (subState == 7) {
                                        if ((offsetX += endScrollSpeed) < -319) {
                                            offsetX = -319;
                                            endScrollSpeed = 8;
                                        }
                                        if (offsetX > -160 && endScrollSpeed > 0) {
                                            offsetX = -160;
                                            endScrollSpeed = 0;
                                            changeStage(0);
                                        }
                                    } else if (Math.abs(endCurtainTargets[0][0] - endCurtainPos[0][0]) < 256 && animTimer > 32) {
                                        // subState 8 leaves once the first curtain is within 256
                                        // of its target. Endings 2 and above, except 7, go to
                                        // screen 21 (or stage 6 when amActive); the rest go to
                                        // screen 24.
                                        if (rewardType >= 2 && rewardType != 7) {
                                            if (newPlayerUnlocked) {
                                                setLabels(97, -1);
                                                changeStage(6);
                                            } else {
                                                changeScreenWithLoading(21);
                                            }
                                        } else {
                                            changeScreenWithLoading(24);
                                        }
                                    }
                                    // Curtains close a fifth of the gap per tick. Bars move 10 per
                                    // tick and snap once within 10.
                                    for (int row = 0; row < 4; row++) {
                                        for (int col = 0; col < 2; col++) {
                                            int diff = endCurtainTargets[row][col] - endCurtainPos[row][col];
                                            endCurtainPos[row][col] += diff / 5;
                                        }
                                        int diff = endBarTargetY[row] - endBarY[row];
                                        endBarY[row] += 10 * (diff > 0 ? 1 : diff < 0 ? -1 : 0);
                                        if (Math.abs(diff) < 10) {
                                            endBarY[row] = endBarTargetY[row];
                                        }
                                    }
                                    break;
                            }
                            // Key group 0x8000 opens the pause screen outside the tutorial. In
                            // subState 6 that key or 0x4020 continues instead: mode 1 goes to
                            // screen 21, mode 0 goes through initMatch.
                            if (((keyState & 0x8000) != 0 || (keyState & 0x4020) != 0 && subState == 6) && mode != 3) {
                                if (subState == 6) {
                                    if (mode == 1) {
                                        tutorialPanelImage = null;
                                        changeScreenWithLoading(21);
                                    } else if (mode == 0) {
                                        initMatch();
                                    }
                                } else {
                                    frameDelay = 83;
                                    changeScreen(45);
                                }
                            }
                            if ((keyState & 0x10000) != 0 && mode != 3 && subState == 6 && mode == 0) {
                                changeScreenWithLoading(8);
                            }
                            // With cheats enabled, 0x10000 toggles debugPause and key 1 toggles
                            // debugFreeze, both of which stop the match update above.
                            if ((keyState & 0x10000) != 0 && cheatEnabled) {
                                inSkillsScreen = !inSkillsScreen;
                                break;
                            }
                            if ((keyState & 1) != 0 && cheatEnabled) {
                                debugFreeze = !debugFreeze;
                            }
                            break;
                        case 15:
                            if ((keyState & 0xc020) != 0) {
                                careerDifficulty = cursorIndex;
                                changeScreen(16);
                                break;
                            }
                            if ((keyState & 0x10000) != 0) {
                                changeScreen(8);
                                break;
                            }
                            if ((keyState & 0x404) != 0) {
                                if (--cursorIndex < 0) {
                                    cursorIndex = 2;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if ((keyState & 0x900) != 0) {
                                if (++cursorIndex > 2) {
                                    cursorIndex = 0;
                                }
                                needsRedraw = true;
                            }
                            break;
                        case 16:
                            if ((keyState & 0x10000) != 0) {
                                changeScreen(15);
                            } else if ((keyState & 0xc020) != 0) {
                                changeScreen(17);
                                subState = 0;
                                draftTopStyle = 0;
                                draftTopColor = 0;
                                draftMiddleStyle = 0;
                                draftMiddleColor = 0;
                                draftBaseColor = 0;
                                needsRedraw = true;
                            }
                            // frameCounter is kept within 0..410 while this screen runs. Screen 24
                            // wraps it at 280.
                            if (frameCounter > 410) {
                                frameCounter = 0;
                            }
                            break;
                        case 17:
                            // Player creation
                            try {
                                switch (subState) {
                                    case 0:
                                        switch (lastChoice) {
                                            case 5:
                                                updateConfirmInput();
                                                break screens;
                                            default:
                                                updateProfileInput();
                                                break screens;
                                        }
                                    case 1:
                                        if ((keyState & 0x10000) != 0) {
                                            resetStats();
                                            subState = 0;
                                            cursorIndex = 0;
                                            needsRedraw = true;
                                            break screens;
                                        }
                                        if ((keyState & 0xc020) != 0) {
                                            // All 50 points must be spent to continue. Otherwise
                                            // subState 2 offers the default spread of 15/10/10/15,
                                            // which also totals 50.
                                            if (statPointsSpent == 50) {
                                                subState = 3;
                                                buildMessageText();
                                            } else {
                                                subState = 2;
                                            }
                                            needsRedraw = true;
                                            break screens;
                                        }
                                        if ((keyState & 0x404) != 0) {
                                            if (--cursorIndex < 0) {
                                                cursorIndex = 3;
                                            }
                                            needsRedraw = true;
                                            break screens;
                                        }
                                        if ((keyState & 0x900) != 0) {
                                            if (++cursorIndex > 3) {
                                                cursorIndex = 0;
                                            }
                                            needsRedraw = true;
                                            break screens;
                                        }
                                        // Held 0x1010 or 0x2040 changes the highlighted stat only
                                        // on even ticks, 5 points at a time.
                                        if ((heldKeys & 0x1010) == 0 && (heldKeys & 0x2040) == 0 || frameCounter % 2 != 0) {
                                            break screens;
                                        }
                                        // Distribute up to 50 points, 35 at most per stat
                                        switch (cursorIndex) {
                                            case 0:
                                                if ((heldKeys & 0x1010) != 0 && strengthStat > 0) {
                                                    strengthStat -= 5;
                                                    break;
                                                }
                                                // statTotal is the total before this change, so with
                                                // 45 spent one more step reaches exactly 50. No stat
                                                // goes above 35.
                                                if ((heldKeys & 0x2040) != 0 && statPointsSpent < 50 && strengthStat < 35) {
                                                    strengthStat += 5;
                                                }
                                                break;
                                            case 1:
                                                if ((heldKeys & 0x1010) != 0 && timingStat > 0) {
                                                    timingStat -= 5;
                                                    break;
                                                }
                                                if ((heldKeys & 0x2040) != 0 && statPointsSpent < 50 && timingStat < 35) {
                                                    timingStat += 5;
                                                }
                                                break;
                                            case 2:
                                                if ((heldKeys & 0x1010) != 0 && reachStat > 0) {
                                                    reachStat -= 5;
                                                    break;
                                                }
                                                if ((heldKeys & 0x2040) != 0 && statPointsSpent < 50 && reachStat < 35) {
                                                    reachStat += 5;
                                                }
                                                break;
                                            case 3:
                                                if ((heldKeys & 0x1010) != 0 && guardStat > 0) {
                                                    guardStat -= 5;
                                                    break;
                                                }
                                                if ((heldKeys & 0x2040) != 0 && statPointsSpent < 50 && guardStat < 35) {
                                                    guardStat += 5;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        statPointsSpent = strengthStat + timingStat + reachStat + guardStat;
                                        needsRedraw = true;
                                        break screens;
                                    case 2:
                                        if ((keyState & 0x10000) != 0) {
                                            subState = 1;
                                            needsRedraw = true;
                                            break screens;
                                        }
                                        if ((keyState & 0xc020) != 0) {
                                            statPointsSpent = 50;
                                            strengthStat = 15;
                                            timingStat = 10;
                                            reachStat = 10;
                                            guardStat = 15;
                                            setLabels(97, 101);
                                            subState = 3;
                                            buildMessageText();
                                            needsRedraw = true;
                                        }
                                        break screens;
                                    case 3:
                                        if ((keyState & 0x10000) != 0) {
                                            if (!bonusActive) {
                                                subState = 1;
                                                cursorIndex = 0;
                                            } else {
                                                changeScreen(8);
                                            }
                                            needsRedraw = true;
                                            messageText = null;
                                            break screens;
                                        }
                                        if ((keyState & 0xc020) != 0) {
                                            cursorIndex = 0;
                                            subState = 4;
                                            needsRedraw = true;
                                            messageText = null;
                                            setLabels(100, 101);
                                        }
                                        break screens;
                                    case 4:
                                        if ((keyState & 0x10000) != 0) {
                                            subState = 3;
                                            buildMessageText();
                                            setLabels(97, 101);
                                            needsRedraw = true;
                                            break screens;
                                        }
                                        if ((keyState & 0xc020) != 0) {
                                            // Confirming a character starts a new career: stage 0,
                                            // level stageTable[0], 50 energy, no money or bonus.
                                            careerMatchIndex = 0;
                                            careerStage = 0;
                                            levelIndex = stageTable[0];
                                            stageMatchCount = 0;
                                            energyRestored = false;
                                            secondSavedFlag = false;
                                            lookChangeRewarded = false;
                                            moneyAwardCount = 0;
                                            money = 0;
                                            careerEnergy = 50;
                                            if (!bonusActive) {
                                                changeScreenWithLoading(11);
                                            } else {
                                                changeScreenWithLoading(21);
                                            }
                                            partnerCharacter = cursorIndex;
                                            syncRecordStore(true);
                                            cursorIndex = 0;
                                            break screens;
                                        }
                                        // Characters 0 to 3 are selectable, or 0 to 7 in story
                                        // mode or with allUnlocked.
                                        if ((keyState & 0x1010) != 0) {
                                            if (--cursorIndex < 0) {
                                                cursorIndex = bonusActive ? 7 : 3;
                                                if (allUnlocked) {
                                                    cursorIndex = 7;
                                                }
                                            }
                                            needsRedraw = true;
                                            break screens;
                                        }
                                        if ((keyState & 0x2040) != 0) {
                                            cursorIndex++;
                                            if (allUnlocked) {
                                                if (cursorIndex > 7) {
                                                    cursorIndex = 0;
                                                }
                                            } else {
                                                int last = bonusActive ? 7 : 3;
                                                if (cursorIndex > last) {
                                                    cursorIndex = 0;
                                                }
                                            }
                                            needsRedraw = true;
                                        }
                                        break screens;
                                    default:
                                        break screens;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                break;
                            }
                        case 18:
                            // Team selection
                            if ((keyState & 0x10000) != 0) {
                                // Back undoes one step at a time. With nothing held it leaves;
                                // with the line-up complete it removes the drawn opponents and
                                // pick 1; otherwise it releases pick 0.
                                if (!firstPickChosen) {
                                    unitCharacters = new int[4];
                                    changeScreen(8);
                                } else if (lineupComplete) {
                                    lineupComplete = false;
                                    fourthPickChosen = false;
                                    thirdPickChosen = false;
                                    secondPickChosen = false;
                                    cursorIndex = 1;
                                    playerPicked[unitCharacters[1]] = false;
                                    setLabels(100, 101);
                                } else if (firstPickChosen) {
                                    firstPickChosen = false;
                                    cursorIndex = 0;
                                    playerPicked[unitCharacters[0]] = false;
                                }
                                needsRedraw = true;
                                break;
                            }
                            // 0xc020 works until pick 1 is locked, and again once the line-up is
                            // complete, where it moves on to screen 44.
                            if ((keyState & 0xc020) != 0 && !secondPickChosen || (keyState & 0xc020) != 0 && lineupComplete) {
                                if (cursorIndex == 0) {
                                    firstPickChosen = true;
                                    cursorIndex = 1;
                                    playerPicked[unitCharacters[0]] = true;
                                    // Pick 1 starts at the first id after pick 0 that is not
                                    // already taken. It restarts from 0 when an id runs past 7 or
                                    // is unavailable.
                                    int scan = unitCharacters[0];
                                    while (scan < 8 && playerPicked[scan]) {
                                        scan++;
                                        unitCharacters[1] = scan;
                                        if (unitCharacters[1] < 8 && playerAvailable[unitCharacters[1]]) {
                                            continue;
                                        }
                                        unitCharacters[1] = 0;
                                        scan = 0;
                                    }
                                } else if (cursorIndex == 1) {
                                    // Pick 1 can only be locked when it differs from pick 0.
                                    if (unitCharacters[0] != unitCharacters[1]) {
                                        secondPickChosen = true;
                                        cursorIndex = 2;
                                        playerPicked[unitCharacters[1]] = true;
                                        int scan = unitCharacters[1];
                                        while (scan < 8 && playerPicked[scan]) {
                                            scan++;
                                            unitCharacters[2] = scan;
                                            if (unitCharacters[2] < 8 && playerAvailable[unitCharacters[2]]) {
                                                continue;
                                            }
                                            unitCharacters[2] = 0;
                                            scan = 0;
                                        }
                                    }
                                    // Random opponents, all four distinct
                                    if (!thirdPickChosen) {
                                        // Opponents are drawn from 0 to 7 until they differ from
                                        // every earlier pick. With 8 ids and at most three taken,
                                        // a free id always remains to be drawn.
                                        do {
                                            unitCharacters[2] = randomRange(0, 7);
                                        } while (unitCharacters[2] == unitCharacters[0] || unitCharacters[2] == unitCharacters[1]);
                                        thirdPickChosen = true;
                                        cursorIndex = 3;
                                    }
                                    if (!fourthPickChosen) {
                                        do {
                                            unitCharacters[3] = randomRange(0, 7);
                                        } while (unitCharacters[3] == unitCharacters[0] || unitCharacters[3] == unitCharacters[1]
                                                || unitCharacters[3] == unitCharacters[2]);
                                        fourthPickChosen = true;
                                        lineupComplete = true;
                                    }
                                    setLabels(110, 95);
                                } else if (lineupComplete) {
                                    changeScreenWithLoading(44);
                                }
                                needsRedraw = true;
                                break;
                            }
                            // Until the line-up is complete, 0x1010 and 0x2040 cycle the current
                            // pick over available ids, with pick 1 also skipping ids already
                            // chosen. Afterwards they cycle the court over 0 to 2. Each do-while
                            // loop needs at least one id that passes its test.
                            if ((keyState & 0x1010) != 0) {
                                if (!lineupComplete) {
                                    switch (cursorIndex) {
                                        case 0:
                                            do {
                                                unitCharacters[0]--;
                                                if (unitCharacters[0] < 0) {
                                                    unitCharacters[0] = 7;
                                                }
                                            } while (!playerAvailable[unitCharacters[0]]);
                                            break;
                                        case 1:
                                            do {
                                                unitCharacters[1]--;
                                                if (unitCharacters[1] < 0) {
                                                    unitCharacters[1] = 7;
                                                }
                                            } while (!playerAvailable[unitCharacters[1]] || playerPicked[unitCharacters[1]]);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (--quickMatchDifficulty < 0) {
                                    quickMatchDifficulty = 2;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if ((keyState & 0x2040) != 0) {
                                if (!lineupComplete) {
                                    switch (cursorIndex) {
                                        case 0:
                                            do {
                                                unitCharacters[0]++;
                                                if (unitCharacters[0] >= 8) {
                                                    unitCharacters[0] = 0;
                                                }
                                            } while (!playerAvailable[unitCharacters[0]]);
                                            break;
                                        case 1:
                                            do {
                                                unitCharacters[1]++;
                                                if (unitCharacters[1] >= 8) {
                                                    unitCharacters[1] = 0;
                                                }
                                            } while (!playerAvailable[unitCharacters[1]] || playerPicked[unitCharacters[1]]);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (++quickMatchDifficulty > 2) {
                                    quickMatchDifficulty = 0;
                                }
                                needsRedraw = true;
                            }
                            break;
                        case 19:
                            if ((keyState & 0xc020) != 0) {
                                if (cursorIndex == 0) {
                                    changeScreenWithLoading(15);
                                    actionDeadline = 11;
                                    break;
                                }
                                changeScreenWithLoading(8);
                                break;
                            }
                            if ((keyState & 0x404) != 0) {
                                if (--cursorIndex < 0) {
                                    cursorIndex = 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if ((keyState & 0x900) != 0) {
                                if (++cursorIndex > 1) {
                                    cursorIndex = 0;
                                }
                                needsRedraw = true;
                            }
                            break;
                        case 21:
                            menuChoice = 0;
                            submenuOpen = false;
                            roomPage = 0;
                            // stageTable holds pairs: stageTable[2i] is stage i's level, and
                            // stageTable[2i + 1] is the score it needs. Once that score is
                            // reached, menu row 2 no longer starts a match.
                            targetReached = stageMatchCount >= stageTable[(careerStage << 1) + 1];
                            if (tutorialStep > 16 && stageMatchCount >= stageTable[(careerStage << 1) + 1]) {
                                skipAllowed = true;
                            } else {
                                skipAllowed = false;
                            }
                            changeScreen(22);
                            break;
                        case 22: {
                            // Career hub, with scripted tutorial steps
                            if ((keyState & 0x8000) != 0) {
                                changeScreen(45);
                                break;
                            }
                            boolean scripted = false;
                            // tutorialStep up to 28 runs the scripted hub lesson, with step =
                            // tutorialStep - 11. Steps 0 and 1 advance by themselves. The others wait
                            // for 0x4020, and step 5 also accepts 0x10000. Steps -1, 7, 10, 12, 14
                            // and 17 hand normal control back.
                            if (tutorialStep <= 28) {
                                scripted = true;
                                int step;
                                switch (step = tutorialStep - 11) {
                                    case -1:
                                        scripted = false;
                                        break;
                                    case 0:
                                    case 1:
                                        tutorialStep++;
                                        break;
                                    case 2:
                                        animCode = 83;
                                        setLabels(77, -1);
                                        break;
                                    case 3:
                                        roomPage = 0;
                                        submenuOpen = true;
                                        menuChoice = 0;
                                        animCode = 85;
                                        break;
                                    case 4:
                                        changeScreen(23);
                                        tutorialStep++;
                                        submenuOpen = false;
                                        animCode = 0;
                                        break;
                                    case 5:
                                        skipAllowed = true;
                                        submenuOpen = false;
                                        animCode = 88;
                                        setLabels(77, -1);
                                        break;
                                    case 6:
                                        changeScreen(25);
                                        tutorialStep++;
                                        animCode = 0;
                                        break;
                                    case 7:
                                    case 10:
                                    case 12:
                                    case 14:
                                    case 17:
                                        scripted = false;
                                        break;
                                    case 8:
                                        animCode = 89;
                                        break;
                                    case 9:
                                        animCode = 90;
                                        break;
                                    case 11:
                                        animCode = 84;
                                        break;
                                    case 13:
                                        menuChoice = 1;
                                        animCode = 91;
                                        break;
                                    case 15:
                                        animCode = 86;
                                        break;
                                    case 16:
                                        animCode = 87;
                                        break;
                                    case 18:
                                        animCode = 94;
                                        break;
                                    default:
                                        break;
                                }
                                if ((keyState & 0x4020) != 0 && scripted || step == 5 && (keyState & 0x10000) != 0) {
                                    tutorialStep++;
                                }
                            }
                            if (!scripted) {
                                animCode = 0;
                            }
                            // Normal hub input is ignored while inputDelay counts down.
                            if (!scripted && cooldown == 0) {
                                if ((keyState & 0x4020) != 0) {
                                    switch (menuChoice) {
                                        case 0:
                                            if (submenuOpen) {
                                                if (roomPage == 1) {
                                                    lastChoice = 0;
                                                }
                                                changeScreen(23);
                                                break;
                                            }
                                            setLabels(77, 101);
                                            submenuOpen = true;
                                            roomPage = 0;
                                            break;
                                        case 1:
                                            changeScreen(26);
                                            break;
                                        case 2:
                                            if (!targetReached) {
                                                changeScreenWithLoading(11);
                                                cursorIndex = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if ((keyState & 0x10000) != 0) {
                                    if (!submenuOpen && skipAllowed) {
                                        changeScreen(25);
                                    } else if (submenuOpen) {
                                        setLabels(77, -1);
                                        submenuOpen = false;
                                    }
                                    needsRedraw = true;
                                } else if (!submenuOpen) {
                                    // Groups 0x404 and 0x2040 move forward through the three rows,
                                    // 0x1010 and 0x900 move back, and both directions wrap.
                                    if ((keyState & 0x404) == 0 && (keyState & 0x2040) == 0) {
                                        if ((keyState & 0x1010) != 0 || (keyState & 0x900) != 0) {
                                            if (--menuChoice < 0) {
                                                menuChoice = 2;
                                            }
                                            needsRedraw = true;
                                        }
                                    } else {
                                        if (++menuChoice > 2) {
                                            menuChoice = 0;
                                        }
                                        needsRedraw = true;
                                    }
                                } else {
                                    switch (menuChoice) {
                                        case 0:
                                            if ((keyState & 0x1010) != 0) {
                                                if (--roomPage < 0) {
                                                    roomPage = 4;
                                                }
                                            } else if ((keyState & 0x2040) != 0 && ++roomPage > 4) {
                                                roomPage = 0;
                                            }
                                            needsRedraw = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            if (cooldown > 0) {
                                cooldown--;
                            }
                            break;
                        }
                        case 23:
                            gearMenu: switch (roomPage) {
                                case 0:
                                    // Equipment
                                    if ((keyState & 0xc020) != 0) {
                                        // Only 0xc020 copies the pending choices into the worn
                                        // gear. Leaving with 0x10000 keeps the previous gear.
                                        wornHeadGear = pendingHeadGear;
                                        wornBodyGear = pendingBodyGear;
                                        wornFeetGear = pendingFeetGear;
                                        syncRecordStore(true);
                                        changeScreen(22);
                                        break;
                                    }
                                    if ((keyState & 0x404) != 0) {
                                        if (--cursorIndex < 0) {
                                            cursorIndex = 2;
                                        }
                                        needsRedraw = true;
                                        break;
                                    }
                                    if ((keyState & 0x900) != 0) {
                                        if (++cursorIndex > 2) {
                                            cursorIndex = 0;
                                        }
                                        needsRedraw = true;
                                        break;
                                    }
                                    if ((keyState & 0x1010) == 0 && (keyState & 0x2040) == 0) {
                                        break;
                                    }
                                    // Head cycles between none (-1), item 0 and item 3, skipping
                                    // items not owned. Body toggles between none and item 2, and
                                    // feet between none and item 1. These ids match the gear list
                                    // the shop sells.
                                    switch (cursorIndex) {
                                        case 0:
                                            if ((keyState & 0x1010) != 0) {
                                                if (pendingHeadGear == -1 && gearOwned[3]) {
                                                    pendingHeadGear = 3;
                                                    break gearMenu;
                                                }
                                                if (pendingHeadGear == -1 && gearOwned[0]) {
                                                    pendingHeadGear = 0;
                                                    break gearMenu;
                                                }
                                                if (pendingHeadGear == 3 && gearOwned[0]) {
                                                    pendingHeadGear = 0;
                                                    break gearMenu;
                                                }
                                                pendingHeadGear = -1;
                                                break gearMenu;
                                            }
                                            if ((keyState & 0x2040) != 0) {
                                                if (pendingHeadGear == -1 && gearOwned[0]) {
                                                    pendingHeadGear = 0;
                                                } else if (pendingHeadGear == -1 && gearOwned[3]) {
                                                    pendingHeadGear = 3;
                                                } else if (pendingHeadGear == 0 && gearOwned[3]) {
                                                    pendingHeadGear = 3;
                                                } else {
                                                    pendingHeadGear = -1;
                                                }
                                            }
                                            break gearMenu;
                                        case 1:
                                            if (pendingBodyGear == -1 && gearOwned[2]) {
                                                pendingBodyGear = 2;
                                                break gearMenu;
                                            }
                                            pendingBodyGear = -1;
                                            break gearMenu;
                                        case 2:
                                            if (pendingFeetGear == -1 && gearOwned[1]) {
                                                pendingFeetGear = 1;
                                                break gearMenu;
                                            }
                                            pendingFeetGear = -1;
                                            break gearMenu;
                                        default:
                                            break gearMenu;
                                    }
                                case 1:
                                    switch (lastChoice) {
                                        case 0:
                                            updateOptionInput();
                                            break gearMenu;
                                        case 1:
                                            if ((keyState & 0x1010) != 0) {
                                                do {
                                                    if (--cursorIndex < 0) {
                                                        cursorIndex = 7;
                                                    }
                                                } while (!playerAvailable[cursorIndex]);
                                                break gearMenu;
                                            }
                                            if ((keyState & 0x2040) != 0) {
                                                do {
                                                    if (++cursorIndex > 7) {
                                                        cursorIndex = 0;
                                                    }
                                                } while (!playerAvailable[cursorIndex]);
                                            }
                                            break gearMenu;
                                        case 2:
                                            updatePageInput();
                                            break gearMenu;
                                        default:
                                            break gearMenu;
                                    }
                                case 2:
                                    updateProfileInput();
                                    break;
                                case 3:
                                    // Rest: fade out and in, restoring energy once
                                    if (++restFadeTicks > 40) {
                                        // Rest fades in for 40 ticks at 10 a tick, capped at 160,
                                        // then fades out. When the fade reaches 0, energy gains 25
                                        // up to 100 (90 becomes 100), once per stage through
                                        // energyRestored.
                                        letterboxSize -= 10;
                                    } else {
                                        letterboxSize += 10;
                                    }
                                    if (letterboxSize <= 0) {
                                        if (!energyRestored) {
                                            if ((careerEnergy += 25) > 100) {
                                                careerEnergy = 100;
                                            }
                                            energyRestored = true;
                                            if (tutorialStep >= 28) {
                                                syncRecordStore(true);
                                            }
                                        }
                                        changeScreen(22);
                                    }
                                    if (letterboxSize > 160) {
                                        letterboxSize = 160;
                                    }
                                    break;
                                case 4:
                                    changeScreen(22);
                                    break;
                                default:
                                    break;
                            }
                            if ((keyState & 0x10000) != 0 && roomPage != 3 && lastChoice == 0) {
                                if (roomPage == 1) {
                                    albumNotice = false;
                                    syncRecordStore(true);
                                }
                                changeScreen(22);
                                needsRedraw = true;
                                break;
                            }
                            // Backing out of an inner page returns to the list with the cursor on
                            // that page's entry.
                            if ((keyState & 0x10000) != 0 && lastChoice > 0) {
                                int savedChoice = lastChoice;
                                lastChoice = 0;
                                changeScreen(23);
                                cursorIndex = savedChoice;
                            }
                            break;
                        case 24:
                            if ((keyState & 0xc020) != 0) {
                                messageText = null;
                                animCode = 0;
                                switch (rewardType) {
                                    case 7:
                                        changeScreen(37);
                                        break;
                                    default:
                                        changeScreen(21);
                                        break;
                                }
                            }
                            if (frameCounter > 280) {
                                frameCounter = 0;
                            }
                            break;
                        case 25:
                            if ((keyState & 0xc020) != 0) {
                                if (tutorialStep - 11 == 7) {
                                    tutorialStep++;
                                }
                                changeScreenWithLoading(44);
                                stopMusic();
                                stopLoop();
                                break;
                            }
                            if ((keyState & 0x10000) != 0) {
                                changeScreen(22);
                            }
                            break;
                        case 26:
                            // Shop
                            switch (subState) {
                                case 0:
                                    if ((keyState & 0x10000) != 0) {
                                        changeScreen(22);
                                        break screens;
                                    }
                                    if ((keyState & 0xc020) != 0) {
                                        // ownedFlags points at the chosen category's ownership
                                        // flags, and a purchase writes through it. shopCursor
                                        // starts on the first item not owned, or -1 when all are
                                        // owned.
                                        shopCursor = -1;
                                        switch (cursorIndex) {
                                            case 0:
                                                ownedFlags = topStyleUnlocked;
                                                break;
                                            case 1:
                                                ownedFlags = middleColorUnlocked;
                                                break;
                                            case 2:
                                                ownedFlags = middleStyleUnlocked;
                                                break;
                                            case 3:
                                                ownedFlags = gearOwned;
                                                break;
                                            default:
                                                break;
                                        }
                                        for (int idx = 0; idx < ownedFlags.length; idx++) {
                                            if (!ownedFlags[idx]) {
                                                shopCursor = idx;
                                                break;
                                            }
                                        }
                                        subState = 1;
                                        if (shopCursor < 0) {
                                            setLabels(-1, 101);
                                        }
                                        break screens;
                                    }
                                    if ((keyState & 0x1010) != 0) {
                                        if (--cursorIndex < 0) {
                                            cursorIndex = 3;
                                        }
                                        break screens;
                                    }
                                    if ((keyState & 0x2040) != 0 && ++cursorIndex > 3) {
                                        cursorIndex = 0;
                                    }
                                    break screens;
                                case 1:
                                    if (shopCursor >= 0) {
                                        if ((keyState & 0xc020) != 0) {
                                            subState = 2;
                                            // Price rows for categories 0 to 2 start at list item
                                            // 2, so items 0 and 1 of those lists have no price.
                                            // Gear prices start at item 0.
                                            int rowOffset = cursorIndex == 3 ? 0 : 2;
                                            if (money >= shopPrices[cursorIndex][shopCursor - rowOffset]) {
                                                setLabels(107, 108);
                                            } else {
                                                setLabels(-1, 101);
                                            }
                                        } else if ((keyState & 0x1010) != 0) {
                                            // These loops skip owned items. They end only because
                                            // shopCursor >= 0 guarantees at least one unowned
                                            // item.
                                            do {
                                                if (--shopCursor < 0) {
                                                    shopCursor = ownedFlags.length - 1;
                                                }
                                            } while (ownedFlags[shopCursor]);
                                        } else if ((keyState & 0x2040) != 0) {
                                            do {
                                                if (++shopCursor > ownedFlags.length - 1) {
                                                    shopCursor = 0;
                                                }
                                            } while (ownedFlags[shopCursor]);
                                        }
                                    }
                                    if ((keyState & 0x10000) != 0) {
                                        subState = 0;
                                        setLabels(100, 101);
                                    }
                                    break screens;
                                case 2:
                                    if ((keyState & 0xc020) != 0) {
                                        int rowOffset = cursorIndex == 3 ? 0 : 2;
                                        if (money >= shopPrices[cursorIndex][shopCursor - rowOffset]) {
                                            ownedFlags[shopCursor] = true;
                                            money -= shopPrices[cursorIndex][shopCursor - rowOffset];
                                            setLabels(100, 101);
                                            subState = 0;
                                            syncRecordStore(true);
                                            // Bought gear is worn at once: items 0 and 3 on the
                                            // head, 1 on the feet and 2 on the body.
                                            if (cursorIndex == 3) {
                                                switch (shopCursor) {
                                                    case 0:
                                                    case 3:
                                                        wornHeadGear = shopCursor;
                                                        break;
                                                    case 1:
                                                        wornFeetGear = shopCursor;
                                                        break;
                                                    case 2:
                                                        wornBodyGear = shopCursor;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        break screens;
                                    }
                                    if ((keyState & 0x10000) != 0) {
                                        setLabels(100, 101);
                                        subState = 1;
                                    }
                                    break screens;
                                default:
                                    break screens;
                            }
                        case 28:
                            // Options
                            switch (lastChoice) {
                                case 39:
                                    updateHelp();
                                    break screens;
                                case 40:
                                    updateConfirmInput();
                                    break screens;
                                default:
                                    if ((keyState & 0x10000) != 0) {
                                        if (!isConfirmPage) {
                                            changeScreen(8);
                                            break screens;
                                        }
                                        setLabels(100, 101);
                                        isConfirmPage = false;
                                    } else {
                                        if (isConfirmPage) {
                                            break screens;
                                        }
                                        if ((keyState & 0xc020) != 0 || (keyState & 0x1010) != 0 || (keyState & 0x2040) != 0) {
                                            if (cursorIndex == 0) {
                                                // The assignment toggles musicOn, and the if tests
                                                // the new value.
                                                if (musicOn = !musicOn) {
                                                    playMusic(24);
                                                } else {
                                                    stopMusic();
                                                    stopLoop();
                                                }
                                            } else if (cursorIndex == 1) {
                                                // Turning vibration on gives a 300 ms buzz as
                                                // feedback.
                                                if ((vibrationOn = !vibrationOn) && vibrationOn) {
                                                    Display.getDisplay(GloftBEVO.instance).vibrate(300);
                                                }
                                            } else if (cursorIndex == 2) {
                                                hintsEnabled = !hintsEnabled;
                                            } else if (cursorIndex == 3 && (keyState & 0xc020) != 0) {
                                                // Entry 3 opens the confirmation under lastChoice
                                                // 40, and only with 0xc020.
                                                buttonIndex = 1;
                                                lastChoice = 40;
                                            }
                                            needsRedraw = true;
                                            syncRecordStore(true);
                                            break screens;
                                        }
                                        if ((keyState & 0x404) != 0) {
                                            if (--cursorIndex < 0) {
                                                cursorIndex = 3;
                                            }
                                            needsRedraw = true;
                                            break screens;
                                        }
                                        if ((keyState & 0x900) == 0) {
                                            break screens;
                                        }
                                        if (++cursorIndex > 3) {
                                            cursorIndex = 0;
                                        }
                                    }
                                    needsRedraw = true;
                                    break screens;
                            }
                        case 29:
                            updateHelp();
                            break;
                        case 36:
                            switch (lastChoice) {
                                case 0:
                                    updateOptionInput();
                                    break;
                                case 1:
                                    if ((keyState & 0x1010) != 0) {
                                        do {
                                            if (--cursorIndex < 0) {
                                                cursorIndex = 7;
                                            }
                                        } while (!playerAvailable[cursorIndex]);
                                        break;
                                    }
                                    if ((keyState & 0x2040) != 0) {
                                        do {
                                            if (++cursorIndex > 7) {
                                                cursorIndex = 0;
                                            }
                                        } while (!playerAvailable[cursorIndex]);
                                    }
                                    break;
                                case 2:
                                    updatePageInput();
                                    break;
                                default:
                                    break;
                            }
                            if ((keyState & 0x10000) != 0) {
                                if (lastChoice == 0) {
                                    changeScreenWithLoading(8);
                                    break;
                                }
                                int savedChoice = lastChoice;
                                lastChoice = 0;
                                changeScreen(36);
                                cursorIndex = savedChoice;
                            }
                            break;
                        case 37:
                            // About screen: cycles through three texts
                            if ((keyState & 0x10000) != 0 && !bonusFresh) {
                                changeScreen(8);
                                break;
                            }
                            if ((keyState & 0x10000) != 0 && bonusFresh) {
                                changeScreenWithLoading(19);
                                break;
                            }
                            if ((keyState & 0xc020) != 0) {
                                if (++aboutScrollPos > 2) {
                                    aboutScrollPos = 0;
                                }
                                switch (aboutScrollPos) {
                                    case 1:
                                        messageText = stringTable[3][27];
                                        break;
                                    case 2:
                                        messageText = stringTable[3][36];
                                        break;
                                    default: {
                                        // The first text has its "X.X.X" placeholder replaced by
                                        // the MIDlet-Version attribute. 5 is the placeholder's
                                        // length, and the text has to contain it.
                                        int indexOf = stringTable[3][26].indexOf("X.X.X");
                                        messageText = new StringBuffer().append(stringTable[3][26].substring(0, indexOf))
                                                .append("")
                                                .append(((MIDlet) GloftBEVO.instance).getAppProperty("MIDlet-Version"))
                                                .append(" ").append(stringTable[3][26].substring(indexOf + 5)).toString();
                                        break;
                                    }
                                }
                            }
                            break;
                        case 44:
                            // Level map
                            if (mapMarkerMoving) {
                                // While mapMarkerMoving, the map moves by its velocity each tick with x
                                // wrapped into 0..64000, and snaps to the target on tick mapMoveEndFrame.
                                if (mapMarkerX != mapTargetX) {
                                    mapMarkerX += velocityX;
                                }
                                if (mapMarkerY != mapTargetY) {
                                    mapMarkerY += velocityY;
                                }
                                if (mapMarkerX < 0) {
                                    mapMarkerX += 64000;
                                } else if (mapMarkerX > 64000) {
                                    mapMarkerX -= 64000;
                                }
                                if (mapMoveEndFrame == frameCounter) {
                                    mapMarkerX = mapTargetX;
                                    mapMarkerY = mapTargetY;
                                    mapMarkerMoving = false;
                                }
                                break;
                            }
                            if (mode == 1) {
                                if (frameCounter == 15) {
                                    // stageIndex + 1 << 1 is (stageIndex + 1) * 2, the next
                                    // stage's level entry. At stage 2 it reads stageTable[6].
                                    mapCourtIndex = stageTable[careerStage + 1 << 1];
                                    startMapMarkerMove();
                                    break;
                                }
                                // The stage advances only if the map is still aimed at that next
                                // level on the actionDeadline tick. The level just finished is
                                // unlocked.
                                if (actionDeadline == frameCounter && mapCourtIndex == stageTable[careerStage + 1 << 1]) {
                                    stageMatchCount = 0;
                                    careerStage++;
                                    activeSlots[levelIndex] = true;
                                    levelIndex = stageTable[careerStage << 1];
                                    energyRestored = false;
                                    lookChangeRewarded = false;
                                    if (tutorialStep == 25) {
                                        tutorialStep++;
                                    }
                                    syncRecordStore(true);
                                    stopMapMarker();
                                    inTransition = true;
                                    changeScreenWithLoading(21);
                                }
                                break;
                            }
                            // Free play picks among levels 0 to 2, and only unlocked levels can
                            // start.
                            if (mode == 0) {
                                if ((keyState & 0x10000) != 0) {
                                    stopMapMarker();
                                    changeScreenWithLoading(18);
                                    break;
                                }
                                if ((keyState & 0x1010) != 0) {
                                    if (--mapCourtIndex < 0) {
                                        mapCourtIndex = 2;
                                    }
                                    startMapMarkerMove();
                                    break;
                                }
                                if ((keyState & 0x2040) != 0) {
                                    if (++mapCourtIndex > 2) {
                                        mapCourtIndex = 0;
                                    }
                                    startMapMarkerMove();
                                    break;
                                }
                                if ((keyState & 0xc020) != 0 && activeSlots[mapCourtIndex]) {
                                    levelIndex = mapCourtIndex;
                                    mode = 0;
                                    changeScreenWithLoading(11);
                                }
                            }
                            break;
                        case 45:
                            // Pause menu
                            switch (lastChoice) {
                                case 39:
                                    updateHelp();
                                    break screens;
                                case 41:
                                case 42:
                                case 47:
                                case 50:
                                    updateConfirmInput();
                                    break screens;
                                default:
                                    exitRequested = false;
                                    if ((keyState & 0x10000) != 0) {
                                        // The hub is rebuilt through changeScreen. Match screens
                                        // are resumed by setting screenId back directly, without
                                        // re-entering them.
                                        if (lastScreen == 22) {
                                            changeScreen(lastScreen);
                                        } else {
                                            screenId = lastScreen;
                                            setLabels(77, -1);
                                        }
                                        clockPaused = false;
                                        inBackground = false;
                                        break screens;
                                    }
                                    if ((keyState & 0xc020) != 0) {
                                        if (cursorIndex == 0) {
                                            clockPaused = false;
                                            inBackground = false;
                                            if (lastScreen == 22) {
                                                changeScreen(lastScreen);
                                            } else {
                                                screenId = lastScreen;
                                                setLabels(77, -1);
                                                playMusic(24);
                                            }
                                        } else if (cursorIndex == 1) {
                                            if (musicOn = !musicOn) {
                                                playMusic(24);
                                            }
                                        } else if (cursorIndex == 2) {
                                            if ((vibrationOn = !vibrationOn) && vibrationOn) {
                                                Display.getDisplay(GloftBEVO.instance).vibrate(300);
                                            }
                                        } else if (cursorIndex == 3) {
                                            hintsEnabled = !hintsEnabled;
                                        } else if (cursorIndex == 4) {
                                            playMusic(24);
                                            cursorIndex = 0;
                                            setLabels(-1, 101);
                                            lastChoice = 39;
                                        } else if (cursorIndex == 5) {
                                            // Entry 5 leads to confirmation 47 when paused from
                                            // screen 14 and 50 from screen 11.
                                            playMusic(24);
                                            if (lastScreen == 14) {
                                                lastChoice = 47;
                                                setLabels(100, 101);
                                                buttonIndex = 1;
                                            } else if (lastScreen == 11) {
                                                lastChoice = 50;
                                                setLabels(100, 101);
                                                buttonIndex = 1;
                                            }
                                        } else if (cursorIndex == 6) {
                                            playMusic(24);
                                            buttonIndex = 1;
                                            setLabels(100, 101);
                                            lastChoice = 41;
                                        } else if (cursorIndex == 7) {
                                            playMusic(24);
                                            buttonIndex = 1;
                                            setLabels(100, 101);
                                            lastChoice = 42;
                                        }
                                        needsRedraw = true;
                                        syncRecordStore(true);
                                        break screens;
                                    }
                                    if ((keyState & 0x1010) == 0 && (keyState & 0x2040) == 0) {
                                        if ((keyState & 0x404) != 0) {
                                            // The menu has eight entries, 0 to 7. Entry 5 is
                                            // skipped when paused from the hub.
                                            if (--cursorIndex == 5 && lastScreen == 22) {
                                                cursorIndex--;
                                            }
                                            if (cursorIndex < 0) {
                                                cursorIndex = 7;
                                            }
                                            needsRedraw = true;
                                            break screens;
                                        }
                                        if ((keyState & 0x900) != 0) {
                                            if (++cursorIndex == 5 && lastScreen == 22) {
                                                cursorIndex++;
                                            }
                                            if (cursorIndex > 7) {
                                                cursorIndex = 0;
                                            }
                                            needsRedraw = true;
                                        }
                                        break screens;
                                    }
                                    // 0x1010 and 0x2040 toggle only the on/off entries 1 to 3.
                                    if (cursorIndex == 1) {
                                        if (musicOn = !musicOn) {
                                            playMusic(24);
                                        }
                                    } else if (cursorIndex == 2) {
                                        if ((vibrationOn = !vibrationOn) && vibrationOn) {
                                            Display.getDisplay(GloftBEVO.instance).vibrate(300);
                                        }
                                    } else if (cursorIndex == 3) {
                                        hintsEnabled = !hintsEnabled;
                                    }
                                    needsRedraw = true;
                                    syncRecordStore(true);
                                    break screens;
                            }
                        case 46:
                            // More games: confirm, then open the portal and quit
                            if (exitRequested) {
                                // A first 0xc020 sets exitRequested. A second issues the platform
                                // request and ends the loop, which then destroys the app. 0x10000
                                // leaves the app once exitRequested is set, and otherwise returns
                                // to the menu.
                                if ((keyState & 0xc020) != 0) {
                                    try {
                                        ((MIDlet) GloftBEVO.instance)
                                                .platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
                                        running = false;
                                        break;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        break;
                                    }
                                }
                                if ((keyState & 0x10000) != 0) {
                                    try {
                                        if (exitRequested) {
                                            running = false;
                                            break;
                                        }
                                        changeScreen(8);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                break;
                            }
                            if ((keyState & 0xc020) != 0) {
                                exitRequested = true;
                                break;
                            }
                            if ((keyState & 0x10000) != 0) {
                                try {
                                    if (exitRequested) {
                                        running = false;
                                        break;
                                    }
                                    changeScreen(8);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Cheat codes: the last digits typed are kept as nibbles
                    boolean digitTyped = false;
                    // keyBuffer keeps the last digits typed, four bits each. Keys 2 to 0x200 enter
                    // 1 to 9, and key 0x80000 enters 0.
                    if ((keyState & 2) != 0) {
                        digitTyped = true;
                        // Shifting by 4 makes room for the new digit in the low four bits. Digits
                        // older than eight fall off the top.
                        keyBuffer = (keyBuffer <<= 4) & ~0xf | 1;
                    } else if ((keyState & 4) != 0) {
                        digitTyped = true;
                        keyBuffer = (keyBuffer <<= 4) & ~0xf | 2;
                    } else if ((keyState & 8) != 0) {
                        digitTyped = true;
                        keyBuffer = (keyBuffer <<= 4) & ~0xf | 3;
                    } else if ((keyState & 0x10) != 0) {
                        digitTyped = true;
                        keyBuffer = (keyBuffer <<= 4) & ~0xf | 4;
                    } else if ((keyState & 0x20) != 0) {
                        digitTyped = true;
                        keyBuffer = (keyBuffer <<= 4) & ~0xf | 5;
                    } else if ((keyState & 0x40) != 0) {
                        digitTyped = true;
                        keyBuffer = (keyBuffer <<= 4) & ~0xf | 6;
                    } else if ((keyState & 0x80) != 0) {
                        digitTyped = true;
                        keyBuffer = (keyBuffer <<= 4) & ~0xf | 7;
                    } else if ((keyState & 0x100) != 0) {
                        digitTyped = true;
                        keyBuffer = (keyBuffer <<= 4) & ~0xf | 8;
                    } else if ((keyState & 0x200) != 0) {
                        digitTyped = true;
                        keyBuffer = (keyBuffer <<= 4) & ~0xf | 9;
                    } else if ((keyState & 0x80000) != 0) {
                        digitTyped = true;
                        keyBuffer = (keyBuffer <<= 4) & ~0xf;
                    }
                    if (digitTyped) {
                        // Most codes compare the last six digits (mask 0xffffff); one compares the
                        // last seven (0xfffffff). These two give a side two sets and jump to stage
                        // 5, except while already in stage 5.
                        if ((keyBuffer & 0xffffff) == 149348 && screenId == 11 && subState != 5) {
                            setsWon[0] = 2;
                            changeStage(5);
                        }
                        if ((keyBuffer & 0xfffffff) == 9732899 && screenId == 11 && subState != 5) {
                            setsWon[1] = 2;
                            changeStage(5);
                        }
                        if ((keyBuffer & 0xffffff) == 407877) {
                            cheatEnabled = true;
                        }
                        if ((keyBuffer & 0xffffff) == 549921) {
                            unlockAllCheat();
                        }
                        if ((keyBuffer & 0xffffff) == 280201 && screenId == 11) {
                            // Puts the ball at y 768 on the half away from player 0, at x ±9536
                            // (half of 19072), with one side a point short of the set. lastX is
                            // set 128 lower so the next tick sees no crossing.
                            lastHitter = 2;
                            setScores[0] = setPointTarget - 1;
                            ballHigh = false;
                            subState = 1;
                            ball.prevPos[0] = (units[0].x < 0 ? 1 : -1) * Ball.COURT_X / 2;
                            ball.prevPos[1] = 768;
                            ball.prevPos[2] = 6592;
                            ball.lastX = ball.prevPos[0] - 128;
                            ball.setPosition(ball.prevPos[0], ball.prevPos[1], ball.prevPos[2]);
                        }
                        if ((keyBuffer & 0xffffff) == 398114 && screenId == 11) {
                            lastHitter = 0;
                            setScores[1] = setPointTarget - 1;
                            ballHigh = false;
                            subState = 1;
                            ball.prevPos[0] = (units[0].x < 0 ? 1 : -1) * Ball.COURT_X / 2;
                            ball.prevPos[1] = 768;
                            ball.prevPos[2] = 6592;
                            ball.lastX = ball.prevPos[0] - 128;
                            ball.setPosition(ball.prevPos[0], ball.prevPos[1], ball.prevPos[2]);
                        }
                        if ((keyBuffer & 0xffffff) == 620098) {
                            money += 1000;
                        }
                        if ((keyBuffer & 0xffffff) == 74889) {
                            money += 10000;
                        }
                        if (screenId == 8 && (keyBuffer & 0xffffff) == 79001) {
                            forceFinalReward = !forceFinalReward;
                        }
                    }
                    // Per-tick key clean-up. Keys released this tick leave heldKeys, and keyState,
                    // release events and released keys are cleared, so each press is handled by
                    // one tick only. This is inside the try, so a tick that threw keeps its keys
                    // for the next tick.
                    heldKeys &= ~releaseEvents;
                    keyState = 0;
                    releaseEvents = 0;
                    releasedKeys = 0;
                } catch (Exception ex) {
                    ex.toString();
                    ex.printStackTrace();
                }
                try {
                    repaint();
                } catch (Exception ex) {
                    ex.toString();
                    ex.printStackTrace();
                }
                serviceRepaints();
                // Hold the frame rate
                frameEnd = System.currentTimeMillis();
                // Sleeps in 10 ms steps until frameDelay ms have passed since the tick began; at
                // 83 that is about 12 ticks a second. A slow tick is not made up by a shorter one.
                while (frameEnd - frameStart < frameDelay) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    frameEnd = System.currentTimeMillis();
                }
            }
        }
        GloftBEVO.instance.destroyApp(true);
    }
    /**
     * When set, fillGradientRect clips width at 560 instead of 240.
     */
    private static boolean drawingBack;

    /**
     * Without the overlay this just blits backBuffer at the game offset. With it, flashPhase 0 clears
     * to white and arms the stripes, flashPhase 1 animates them, and flashPhase 2 clears again and hands
     * back to the blit. Each call runs one phase only; the arrow cases do not fall through.
     */
    private static void drawTransition() {
        if (!stripeFlashActive) {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(backBuffer, offsetX, offsetY, 0);
            return;
        }
        switch (flashPhase) {
            case 0: {
                flashCycle = 0;
                flashCycleTick = 0;
                flashPhase = 1; // stripe-reveal phase
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
                // Allocated here, so flashPhase 1 must never run before flashPhase 0.
                stripeColors = new int[64];
            } break;
            case 1: {
                // Colours are regenerated once every three calls, at the start of each cycle.
                if (flashCycleTick == 0) {
                    // Generate 64 random gradient stripe colours
                    for (int i = 0; i < 64; i++) {
                        // Example: rnd 50 gives red 110, green 250, and blue 270 clamped to 255.
                        // Red is not clamped; it stays in range while rnd is below 196.
                        int rnd = randomRange(0, 100);
                        int red = rnd + 60;
                        int green = rnd + 200;
                        if (green > 255) green = 255;
                        int blue = rnd + 220;
                        if (blue > 255) blue = 255;
                        stripeColors[i] = (red << 16) + (green << 8) + blue;
                    }
                }
                // 64 stripes 5 pixels apart span the full 320 rows.
                for (int i = 0; i < 64; i++) {
                    int y0 = (i + 1) * 5;
                    graphics.setColor(stripeColors[i]);
                    graphics.fillRect(0, y0 - 5, 240, y0);
                }
                if (screenId != 45) flashCycleTick++; // the animation holds while on screen 45
                // flashCycle is checked before it is incremented, so the phase ends on the
                // eighth cycle: 8 cycles of 3 calls, 24 calls of stripes. While screenId is 45
                // flashCycleTick stays 0, so colours regenerate every call and the phase never ends.
                if (flashCycleTick == 3) {
                    if (flashCycle > 6) flashPhase = 2; // done
                    flashCycle++;
                    flashCycleTick = 0;
                }
            } break;
            case 2: {
                // Fill with white, hide overlay, reset counters
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
                // flashCycleTick is already 0 from the last cycle, so only flashCycle needs
                // resetting.
                stripeFlashActive = false;
                flashCycle = 0;
                flashPhase = 0;
            }
        }
    }

    /**
     * Fills a band that goes from topColor at the first row to bottomColor at the middle row and
     * back toward topColor at the last row. Colours must be 0xRRGGBB with the top byte zero, since
     * red is shifted out without a mask.
     */
    private static void fillGradientRect(Graphics graphics,
                                         int x, int y, int width, int height,
                                         int topColor, int bottomColor,
                                         boolean flatFill) {
        int topRed = topColor >> 16;
        int topGreen = (topColor >> 8) & 0xff;
        int topBlue = topColor & 0xff;
        int bottomRed = bottomColor >> 16;
        int bottomGreen = (bottomColor >> 8) & 0xff;
        int bottomBlue = bottomColor & 0xff;

        // Only the bottom and right edges are clipped: to 320 rows, and to 240 columns, or 560
        // while drawingBack is set.
        if (y + height > 320) {
            height = 320 - y;
        }
        if (drawingBack) {
            if (x + width > 560) {
                width = 560 - x;
            }
        } else if (x + width > 240) {
            width = 240 - x;
        }

        int redDiff = bottomRed - topRed;
        int greenDiff = bottomGreen - topGreen;
        int blueDiff = bottomBlue - topBlue;

        int red = topRed;
        int green = topGreen;
        int blue = topBlue;

        int fraction;

        for (int row = 0; row < height; row++) {
            // Example with height 10 (half 5): rows 0 to 4 move from top toward bottom by 0/5 to
            // 4/5 of the difference, row 5 is exactly bottomColor, and rows 6 to 9 step back by
            // 1/5 to 4/5.
            if (row < height >> 1) {
                fraction = row;
            } else if (row == height >> 1) {
                red = bottomRed;
                green = bottomGreen;
                blue = bottomBlue;
                fraction = 0;
            } else {
                fraction = (height >> 1) - row;
            }

            // Height 0 or 1 gives half 0, so the divisor is forced to 1 to avoid dividing by zero.
            int divisor = height >> 1;
            if (divisor <= 0) {
                divisor = 1;
            }

            int currentRed = red + redDiff * fraction / divisor;
            int currentGreen = green + greenDiff * fraction / divisor;
            int currentBlue = blue + blueDiff * fraction / divisor;

            if (currentRed < 0) {
                currentRed = 0;
            }
            if (currentGreen < 0) {
                currentGreen = 0;
            }
            if (currentBlue < 0) {
                currentBlue = 0;
            }
            if (currentRed > 255) {
                currentRed = 255;
            }
            if (currentGreen > 255) {
                currentGreen = 255;
            }
            if (currentBlue > 255) {
                currentBlue = 255;
            }

            graphics.setColor(currentRed, currentGreen, currentBlue);
            // The first and last row colours are kept in borderColorTop and borderBottom.
            if (row == 0) {
                borderColorTop = graphics.getColor();
            }
            if (row + 1 == height) {
                borderBottom = graphics.getColor();
            }

            graphics.fillRect(x, y + row, width, 1);
        }

        // flatFill adds 1-pixel white edges at x and at x + width, the second one pixel past the
        // band.
        if (flatFill) {
            graphics.setColor(0xffffff);
            graphics.fillRect(x, y, 1, height);
            graphics.fillRect(x + width, y, 1, height);
        }
    }

    /**
     * Modes 0, 1 and 2 select left, diagonal and right; any other mode sets no flag, so nothing is
     * drawn. The five rows go upward from y1 and y2, y - 1 to y - 5, indenting from row 3 on.
     */
    private static void drawBorderAbove(int x1, int y1, int x2, int y2,
                                          int color, int mode, boolean fill) {
        if (mode < 0 && mode > 2) return;
        boolean left = false;
        boolean diagonal = false;
        boolean right = false;
        int inset = 1;

        graphics.setColor(color);
        if (mode == 0) {
            left = true;
        } else if (mode == 1) {
            diagonal = true;
        } else if (mode == 2) {
            right = true;
        }

        for (int i = 1; i <= 2; i++) {
            graphics.setColor(color);
            if (right) {
                drawLine(graphics, x1 + 1, y1 - i, x2 - 1, y2 - i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x1 + 1, y1 - i, 1, 1);
                    graphics.fillRect(x2 - 1, y2 - i, 1, 1);
                }
            } else if (left) {
                drawLine(graphics, x1 + 1, y1 - i, x2, y2 - i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x1 + 1, y1 - i, 1, 1);
                }
            } else if (diagonal) {
                drawLine(graphics, x2 - 1, y2 - i, x1, y1 - i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x2 - 1, y2 - i, 1, 1);
                }
            }
        }

        for (int i = 3; i <= 5; i++) {
            graphics.setColor(color);
            // inset runs 2, 3, 4 over rows 3 to 5. With fill, row 5 is drawn all white; earlier
            // rows only get white end pixels.
            inset++;
            if (right) {
                if (i < 5) {
                    drawLine(graphics, x1 + inset, y1 - i, x2 - inset, y2 - i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x1 + inset, y1 - i, 1, 1);
                        graphics.fillRect(x1 + inset + 1, y1 - i, 1, 1);
                        graphics.fillRect(x2 - inset, y2 - i, 1, 1);
                        graphics.fillRect(x2 - inset - 1, y2 - i, 1, 1);
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x1 + inset + 1, y1 - i, x2 - inset - 1, y2 - i);
                }
            } else if (left) {
                if (i < 5) {
                    drawLine(graphics, x1 + inset, y1 - i, x2, y2 - i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x1 + inset, y1 - i, 1, 1);
                        if (i == 4) {
                            graphics.fillRect(x1 + inset + 1, y1 - i, 1, 1);
                        }
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x1 + inset + 1, y1 - i, x2, y2 - i);
                }
            } else if (diagonal) {
                if (i < 5) {
                    drawLine(graphics, x2 - inset, y2 - i, x1, y1 - i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x2 - inset, y2 - i, 1, 1);
                        if (i == 4) {
                            graphics.fillRect(x2 - inset - 1, y2 - i, 1, 1);
                        }
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x2 - inset - 1, y2 - i, x1, y1 - i);
                }
            }
        }
    }

    /**
     * Same shapes as drawBorderAbove, but the five rows go downward, y + 0 to y + 4, and the
     * all-white row with fill is i == 4.
     */
    private static void drawBorderBelow(int x1, int y1, int x2, int y2,
                                       int color, int mode, boolean fill) {
        if (mode < 0 && mode > 2) return;
        boolean left = false;
        boolean diagonal = false;
        boolean right = false;
        int inset = 1;

        graphics.setColor(color);
        if (mode == 0) {
            left = true;
        } else if (mode == 1) {
            diagonal = true;
        } else if (mode == 2) {
            right = true;
        }

        for (int i = 0; i < 2; i++) {
            graphics.setColor(color);
            if (right) {
                drawLine(graphics, x1 + 1, y1 + i, x2 - 1, y2 + i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x1 + 1, y1 + i, 1, 1);
                    graphics.fillRect(x2 - 1, y2 + i, 1, 1);
                }
            } else if (left) {
                drawLine(graphics, x1 + 1, y1 + i, x2, y2 + i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x1 + 1, y1 + i, 1, 1);
                }
            } else if (diagonal) {
                drawLine(graphics, x2 - 1, y2 + i, x1, y1 + i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x2 - 1, y2 + i, 1, 1);
                }
            }
        }

        for (int i = 2; i < 5; i++) {
            inset++;
            graphics.setColor(color);
            if (right) {
                if (i < 4) {
                    drawLine(graphics, x1 + inset, y1 + i, x2 - inset, y2 + i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x1 + inset, y1 + i, 1, 1);
                        graphics.fillRect(x1 + inset + 1, y1 + i, 1, 1);
                        graphics.fillRect(x2 - inset, y2 + i, 1, 1);
                        graphics.fillRect(x2 - inset - 1, y2 + i, 1, 1);
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x1 + inset + 1, y1 + i, x2 - inset - 1, y2 + i);
                }
            } else if (left) {
                if (i < 4) {
                    drawLine(graphics, x1 + inset, y1 + i, x2, y2 + i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x1 + inset, y1 + i, 1, 1);
                        if (i == 3) {
                            graphics.fillRect(x1 + inset + 1, y1 + i, 1, 1);
                        }
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x1 + inset + 1, y1 + i, x2, y2 + i);
                }
            } else if (diagonal) {
                if (i < 4) {
                    drawLine(graphics, x2 - inset, y2 + i, x1, y1 + i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x2 - inset, y2 + i, 1, 1);
                        if (i == 3) {
                            graphics.fillRect(x2 - inset - 1, y2 + i, 1, 1);
                        }
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x2 - inset - 1, y2 + i, x1, y1 + i);
                }
            }
        }
    }

    /**
     * Paints every second row from y; height 5 gives three rows.
     */
    private static void drawScanlines(int x, int y, int width, int height) {
        int right = x + width;
        int bottom = y + height;
        graphics.setColor(0xa9aaa4);
        for (int i = y; i < bottom; i += 2) {
            graphics.fillRect(x, i, right - x, 1);
        }
    }

    /**
     * Draws a 2-pixel-thick line by stamping 2x2 blocks from both ends at once, each end moving 2
     * pixels per step toward the other. Because the ends meet in the middle, about a quarter of
     * the major delta in steps covers the whole length.
     */
    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int fraction = 0;
        int step = 0;
        int counter = 0;

        // This return is needed before the slope division below: with both deltas zero the else
        // branch would divide by zero.
        if (x1 == x2 && y1 == y2) {
            graphics.fillRect(x1 - 1, y1 - 1, 2, 2);
            return;
        }

        // A zero delta counts as negative here: dx == 0 gives direction 3 or 4, and dy == 0 with
        // dx > 0 gives 2.
        int direction = dx > 0 ? (dy > 0 ? 1 : 2) : (dy > 0 ? 3 : 4);

        dx = Math.abs(dx);
        dy = Math.abs(dy);

        int lineLength;
        // On a tie (dx == dy) the y axis is treated as major.
        if (dx > dy) {
            step = 1;
            lineLength = (dx >> 2) + 1;
            // Slope in 1/128 units. Example: dx 40, dy 20 gives counter 64 and lineLength 11, so
            // the minor axis advances every second step.
            counter = (dy << 7) / dx;
        } else {
            step = 2;
            lineLength = (dy >> 2) + 1;
            counter = (dx << 7) / dy;
        }

        for (int i = 0; i <= lineLength; i++) {
            graphics.fillRect(x1, y1 - 1, 2, 2);
            graphics.fillRect(x2, y2, 2, 2);
            fraction += counter;
            switch (direction) {
                case 1:
                    if (step == 1) {
                        // The threshold 124 sits just below 128, so the minor axis steps slightly
                        // early and rounds up rather than down.
                        if (fraction >= 124) {
                            fraction -= 128;
                            y1 += 2;
                            y2 -= 2;
                        }
                        x1 += 2;
                        x2 -= 2;
                    } else {
                        if (fraction >= 124) {
                            fraction -= 128;
                            x1 += 2;
                            x2 -= 2;
                        }
                        y1 += 2;
                        y2 -= 2;
                    }
                    break;
                case 2:
                    if (step == 1) {
                        if (fraction >= 124) {
                            fraction -= 128;
                            y1 -= 2;
                            y2 += 2;
                        }
                        x1 += 2;
                        x2 -= 2;
                    } else {
                        if (fraction >= 124) {
                            fraction -= 128;
                            x1 += 2;
                            x2 -= 2;
                        }
                        y1 -= 2;
                        y2 += 2;
                    }
                    break;
                case 3:
                    if (step == 1) {
                        if (fraction >= 124) {
                            fraction -= 128;
                            y1 += 2;
                            y2 -= 2;
                        }
                        x1 -= 2;
                        x2 += 2;
                    } else {
                        if (fraction >= 124) {
                            fraction -= 128;
                            x1 -= 2;
                            x2 += 2;
                        }
                        y1 += 2;
                        y2 -= 2;
                    }
                    break;
                case 4:
                    if (step == 1) {
                        if (fraction >= 124) {
                            fraction -= 128;
                            y1 -= 2;
                            y2 += 2;
                        }
                        x1 -= 2;
                        x2 += 2;
                    } else {
                        if (fraction >= 124) {
                            fraction -= 128;
                            x1 -= 2;
                            x2 += 2;
                        }
                        y1 -= 2;
                        y2 += 2;
                    }
                    break;
            }
        }
    }

    /**
     * With centerY 0 the bar is centred on the 320-pixel screen: messageStep 0 gives top 107 and
     * height 106, and each step adds 3 to top and takes 6 from height. Otherwise the height is 53
     * plus 3 per step, centred on centerY.
     */
    private static void drawMessageBand(Graphics graphics, int centerY) {
        int top = 107 + messageStep * 3;
        int height = 320 - (top << 1);
        if (centerY != 0) {
            height = 53 + messageStep * 3;
            top = centerY - (height >> 1);
        }

        if (screenId == 11 && messageQueue[0] == 8) {
            top -= 80;
        }

        // From each edge inward: white, magenta and white bands of 2 pixels, a 2-pixel gap, then
        // the gradient starting 8 pixels in.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, top, 240, 2);
        graphics.fillRect(0, top + 4, 240, 2);
        graphics.fillRect(0, top + height - 2, 240, 2);
        graphics.fillRect(0, top + height - 6, 240, 2);

        graphics.setColor(0xcc0099);
        graphics.fillRect(0, top + 2, 240, 2);
        graphics.fillRect(0, top + height - 4, 240, 2);

        fillGradientRect(graphics, 0, top + 8, 240, height - 16, 0xcc0099, 0x330066, false);
    }

    /**
     * Puts the value into the first free slot. -1 marks a free slot, so messageQueue must be filled
     * with -1 beforehand; when all three are taken the value is dropped.
     */
    static void queueMessage(int slot) {
        boolean firstFree = false;
        for (int i = 0; i < 3; i++) {
            if (messageQueue[i] == -1) {
                messageQueue[i] = slot;
                firstFree = (i == 0);
                break;
            }
        }
        // Combo state is reset only when the queue was empty, i.e. the value landed in slot 0.
        // Value 12 starts at messageStep -1 and restarts effectSprite; any other value starts at 0
        // and clears active.
        if (firstFree) {
            messageStep = -1;
            messagePauseTimer = 0;
            if (slot == 12) {
                playerSprite.setAnimation(0, -1);
            } else {
                messageStep = 0;
                messageQueueEmpty = false;
            }
        }
    }

    /**
     * The magnitude of cameraBand picks frame 12 + |offset| - 1 and the sign only changes the
     * last drawFrame argument; -2 and 2 both use frame 13. Zero draws nothing.
     */
    private static void drawNetSide() {
        if (cameraBand != 0) {
            if (cameraBand < 0) {
                netSprite.drawFrame(graphics, 12 - cameraBand - 1, 282 + offsetX, 77 + offsetY, 1);
            } else {
                netSprite.drawFrame(graphics, 12 + cameraBand - 1, 282 + offsetX, 77 + offsetY, 0);
            }
        }
    }

    /**
     * Each index owns a block of four frames: index * 4 + |cameraBand|.
     */
    private static void drawNetLayer(int index) {
        if (cameraBand < 0) {
            netSprite.drawFrame(graphics, (index << 2) - cameraBand, 282 + offsetX, 77 + offsetY, 1);
        } else {
            netSprite.drawFrame(graphics, (index << 2) + cameraBand, 282 + offsetX, 77 + offsetY, 0);
        }
    }

    /**
     * drawRect covers width + 1 pixels, hence width - 1 and width - 5 for the outer and inset
     * frames.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        fillGradientRect(graphics, x, y, width, height, 0x0f8484, 0x5fe4e4, false);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    }

    private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int value) {
        // Clamp order matters: a value past the end puts the thumb exactly at y + height, which
        // skips the gap fill and tile 27 below; a value within the last 12 pixels stops at y +
        // height - 12. Example with y 100, height 100: value 95 gives 188, value 150 gives 200.
        int thumbY = y + value;
        if (thumbY > y + height) {
            thumbY = y + height;
        } else if (thumbY > y + height - 12) {
            thumbY = y + height - 12;
        } else if (thumbY < y) {
            thumbY = y;
        }

        // Three 1-pixel outline lines, 7, 6 and 5 pixels outside the box, shade from black to
        // light grey; the white fills cover the remaining gap, and tile 25 caps the four corners
        // with last argument 0 to 3.
        graphics.setColor(0x000000);
        GameCanvas.graphics.fillRect(x, y - 7, width - 1, 1);
        GameCanvas.graphics.fillRect(x - 7, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x + width + 7 - 1, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x, y + height + 7 - 1, width - 1, 1);

        graphics.setColor(0xcdcdcd);
        GameCanvas.graphics.fillRect(x, y - 7 + 1, width - 1, 1);
        GameCanvas.graphics.fillRect(x - 7 + 1, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x + width + 7 - 2, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x, y + height + 7 - 2, width - 1, 1);

        graphics.setColor(0xf0f0f0);
        GameCanvas.graphics.fillRect(x, y - 7 + 2, width - 1, 1);
        GameCanvas.graphics.fillRect(x - 7 + 2, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x + width + 7 - 3, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x, y + height + 7 - 3, width - 1, 1);

        graphics.setColor(0xffffff);
        graphics.fillRect(x, y - 7 + 3, width, 4);
        graphics.fillRect(x - 7 + 3, y, width + 14 - 6, height);
        graphics.fillRect(x, y + height, width, 4);

        buttonSprites.drawFrame(graphics, 25, x - 7, y - 7, 0);
        buttonSprites.drawFrame(graphics, 25, x + width, y - 7, 1);
        buttonSprites.drawFrame(graphics, 25, x + width, y + height, 3);
        buttonSprites.drawFrame(graphics, 25, x - 7, y + height, 2);

        // A negative value hides the thumb entirely.
        if (value >= 0) {
            buttonSprites.drawFrame(graphics, 26, x - 12, thumbY, 0);
            if (thumbY < y + height) {
                graphics.setColor(0xffffff);
                int mid = thumbY + 6 - 1;
                graphics.fillRect(x - 7, mid, 7, 7);
                buttonSprites.drawFrame(graphics, 27, x - 7 - 1, thumbY + 12 - 3, 0);
                buttonSprites.drawFrame(graphics, 27, x - 7, thumbY + 12 - 3, 0);
            }
        }
    }
	private static Sprite panelSprite;
	private static Sprite effectSprite;
	private static Sprite frameSprite;
	private static boolean loaded;
	private static boolean confirmed;
	private static boolean saved;
	private static boolean lockControls;
	private static boolean exitRequested;
	private static boolean musicOn;
	private static int loopSoundId;
	private static int loopSoundLoops;
	private static int pendingSound;
	private static int pendingLoops;
	private static boolean helpShown;

	protected final void paint(Graphics g) {
		// helpShown is true only while screen 29 is showing.
		if (29 == screenId) {
			helpShown = true;
		} else
			helpShown = false;
		graphics = g;
		// Several cases narrow the clip, so each paint starts from the full screen.
		g.setClip(0, 0, 240, 320);
		switch (screenId) {
		case 1:
			if (needsRedraw) {
				fillColorRect(0, 0, 0, 240, 320);
				try{
					// The image is created only while the field is null and is then reused on
					// later paints.
					if (overlayImage == null)
					overlayImage = Image.createImage("/newAskSound.png");
					}catch(IOException e){e.printStackTrace();}
			}
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on the 240x320 screen.
			g.drawImage(overlayImage, 120, 160, 3);
			break;
		case 2: {
			Cutscene scene = cutscene;
			boolean soundEnabled = musicOn;
			// 播放音效
			if (scene.state == 1 && soundEnabled && scene.player != null) { // no player where the device has no audio line
				try {scene.player.start();
				} catch (IllegalStateException e) {e.printStackTrace();
				} catch (MediaException e) {e.printStackTrace();}
			}
			// 背景黑色填充
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// 绘制背景
			g.drawImage(scene.backdrop, 0, 0, 0);
			// 绘制 sprite
			if (scene.state <= 10) {
				g.setClip(scene.sprite1X, scene.sprite1Y, 46, 47);
				g.drawImage(scene.sheet, scene.sprite1X, scene.sprite1Y, 0);
				g.setClip(scene.sprite2X, scene.sprite2Y, 61, 28);
				// The clip selects one cell of the sheet. Shifting the draw left by 157 shows
				// sheet columns 157 to 217 inside the 61-pixel-wide clip.
				g.drawImage(scene.sheet, scene.sprite2X - 157, scene.sprite2Y, 0);
				g.setClip(scene.sprite3X, scene.sprite3Y, 64, 34);
				g.drawImage(scene.sheet, scene.sprite3X - 87, scene.sprite3Y, 0);
			}
			// 根据状态机绘制动画帧偏移
			switch (scene.state) {
			case 11: // 第1次绘制：下移30
				scene.sprite1Y += 30;
				scene.sprite2Y += 20;
				scene.sprite3Y += 10;
				g.setClip(scene.sprite1X, scene.sprite1Y, 46, 47);
				g.drawImage(scene.sheet, scene.sprite1X, scene.sprite1Y, 0);
				g.setClip(scene.sprite2X, scene.sprite2Y, 61, 28);
				g.drawImage(scene.sheet, scene.sprite2X - 157, scene.sprite2Y, 0);
				g.setClip(scene.sprite3X, scene.sprite3Y, 64, 34);
				g.drawImage(scene.sheet, scene.sprite3X - 87, scene.sprite3Y, 0);
				break;
			case 12: // 第2次绘制：下移50
				scene.sprite1Y += 50;
				scene.sprite2Y += 30;
				scene.sprite3Y += 20;
				g.setClip(scene.sprite1X, scene.sprite1Y, 46, 47);
				g.drawImage(scene.sheet, scene.sprite1X, scene.sprite1Y, 0);
				g.setClip(scene.sprite2X, scene.sprite2Y, 61, 28);
				g.drawImage(scene.sheet, scene.sprite2X - 157, scene.sprite2Y, 0);
				g.setClip(scene.sprite3X, scene.sprite3Y, 64, 34);
				g.drawImage(scene.sheet, scene.sprite3X - 87, scene.sprite3Y, 0);
				break;
			case 13: // 第3次绘制：
				// From state 13 on, positions are assigned outright rather than added to. The
				// layout then no longer depends on the earlier downward offsets.
				scene.sprite1Y = 60;
				scene.sprite2Y = 110;
				scene.sprite3Y = 170;
				scene.sprite2X = 98;
				scene.sprite3X = 176;
				g.setClip(scene.sprite1X, scene.sprite1Y, 38, 46);
				g.drawImage(scene.sheet, scene.sprite1X - 47, scene.sprite1Y, 0);
				g.setClip(scene.sprite2X, scene.sprite2Y, 38, 46);
				g.drawImage(scene.sheet, scene.sprite2X - 47, scene.sprite2Y, 0);
				g.setClip(scene.sprite3X, scene.sprite3Y, 38, 46);
				g.drawImage(scene.sheet, scene.sprite3X - 47, scene.sprite3Y, 0);
				break;
			case 14: // 第4次绘制：
				scene.sprite3Y = 60;
				scene.sprite2Y = 110;
				scene.sprite1Y = 170;
				scene.sprite2X = 98;
				scene.sprite3X = 176;
				g.setClip(scene.sprite1X, scene.sprite1Y, 38, 46);
				g.drawImage(scene.sheet, scene.sprite1X - 47, scene.sprite1Y, 0);
				g.setClip(scene.sprite2X, scene.sprite2Y, 38, 46);
				g.drawImage(scene.sheet, scene.sprite2X - 47, scene.sprite2Y, 0);
				g.setClip(scene.sprite3X, scene.sprite3Y, 38, 46);
				g.drawImage(scene.sheet, scene.sprite3X - 47, scene.sprite3Y, 0);
				break;
			case 15: // 第5次绘制
				scene.sprite3Y = 80;
				scene.sprite2Y = 110;
				scene.sprite1Y = 150;
				scene.sprite2X = 98;
				scene.sprite3X = 176;
				g.setClip(scene.sprite1X, scene.sprite1Y, 38, 46);
				g.drawImage(scene.sheet, scene.sprite1X - 47, scene.sprite1Y, 0);
				g.setClip(scene.sprite2X, scene.sprite2Y, 46, 47);
				g.drawImage(scene.sheet, scene.sprite2X, scene.sprite2Y, 0);
				g.setClip(scene.sprite3X, scene.sprite3Y, 38, 46);
				g.drawImage(scene.sheet, scene.sprite3X - 47, scene.sprite3Y, 0);
				break;
			case 16: // 第6次绘制
				scene.sprite1Y = 80;
				scene.sprite2Y = 110;
				scene.sprite3Y = 150;
				scene.sprite2X = 98;
				scene.sprite3X = 176;
				g.setClip(scene.sprite1X, scene.sprite1Y, 38, 46);
				g.drawImage(scene.sheet, scene.sprite1X - 47, scene.sprite1Y, 0);
				g.setClip(scene.sprite2X, scene.sprite2Y, 46, 47);
				g.drawImage(scene.sheet, scene.sprite2X, scene.sprite2Y, 0);
				g.setClip(scene.sprite3X, scene.sprite3Y, 38, 46);
				g.drawImage(scene.sheet, scene.sprite3X - 47, scene.sprite3Y, 0);
				break;
			case 17: // 第7次绘制
				scene.sprite1X = 166;
				scene.sprite2X = 98;
				scene.sprite3X = 12;
				scene.sprite1Y = 170;
				scene.sprite2Y = 110;
				scene.sprite3Y = 0;
				g.setClip(scene.sprite2X, scene.sprite2Y, 46, 47);
				g.drawImage(scene.sheet, scene.sprite2X, scene.sprite2Y, 0);
				g.setClip(scene.sprite3X, scene.sprite3Y, 49, 25);
				g.drawImage(scene.sheet, scene.sprite3X - 157, scene.sprite3Y - 29, 0);
				break;
			case 18: // 第8次绘制
				scene.sprite1Y = 142;
				scene.sprite2Y = 110;
				scene.sprite3Y = 95;
				scene.sprite3X = 20;
				g.setClip(scene.sprite1X, scene.sprite1Y, 51, 45);
				g.drawImage(scene.sheet, scene.sprite1X - 218, scene.sprite1Y, 0);
				g.setClip(scene.sprite2X, scene.sprite2Y, 46, 47);
				g.drawImage(scene.sheet, scene.sprite2X, scene.sprite2Y, 0);
				g.setClip(scene.sprite3X, scene.sprite3Y, 49, 25);
				g.drawImage(scene.sheet, scene.sprite3X - 157, scene.sprite3Y - 29, 0);
				break;
			case 19: // 第9次绘制
				scene.sprite3Y = 160;
				scene.sprite2Y = 110;
				scene.sprite1Y = 77;
				g.setClip(scene.sprite1X, scene.sprite1Y, 51, 45);
				g.drawImage(scene.sheet, scene.sprite1X - 218, scene.sprite1Y, 0);
				g.setClip(scene.sprite2X, scene.sprite2Y, 46, 47);
				g.drawImage(scene.sheet, scene.sprite2X, scene.sprite2Y, 0);
				g.setClip(scene.sprite3X, scene.sprite3Y, 49, 25);
				g.drawImage(scene.sheet, scene.sprite3X - 157, scene.sprite3Y - 29, 0);
				break;
			default:
				break;
			}
			// 第10次及以后的绘制：
			if (scene.state > 19) {
				scene.sprite1X = 166;
				scene.sprite3Y = 123;
				scene.sprite2X = 98;
				scene.sprite2Y = 110;
				scene.sprite3X = 20;
				scene.sprite1Y = 110;
				g.setClip(scene.sprite1X, scene.sprite1Y, 51, 45);
				g.drawImage(scene.sheet, scene.sprite1X - 218, scene.sprite1Y, 0);
				g.setClip(scene.sprite2X, scene.sprite2Y, 46, 47);
				g.drawImage(scene.sheet, scene.sprite2X, scene.sprite2Y, 0);
				g.setClip(scene.sprite3X, scene.sprite3Y, 49, 25);
				g.drawImage(scene.sheet, scene.sprite3X - 157, scene.sprite3Y - 29, 0);
			}
			// 用背景重绘顶部、底部遮罩条
			g.setClip(0, 0, 240, 82);
			g.drawImage(scene.backdrop, 0, 0, 0);
			g.setClip(0, 193, 240, 127);
			g.drawImage(scene.backdrop, 0, 0, 0);
			// 重置 clip
			g.setClip(0, 0, 240, 320);
			// 状态机推进
			++scene.state;
			break;
		}
		case 4:
			backgroundLayer.drawSprite(graphics, 0, 0, 0, 0);
			// 滑动动画
			if (slideX > -60 && (slideTicks == 0 || slideTicks > 20)) {
				slideX += 2 * slideDir;
			}
			if (slideX > 35 && ++slideTicks >= 5) {
				slideDir = -1;
			}
			// 提示文字闪烁
			if (frameCounter % 12 < 6) {
				textRenderer.setPalette(6);
				textRenderer.drawText(graphics, stringTable[0][29], 120, 290, 3);
			}
			break;
		case 5: {
			fillColorRect(0, 0, 0, 240, 320);
			graphics.setColor(1613039);
			graphics.fillRect(40, 288, 160, 1);
			graphics.fillRect(40, 293, 160, 1);
			// 加载进度条（百分比，最大100）
			int percent;
			// loadTotal must be non-zero or this integer division throws. For example,
			// loadProgress 3 of loadTotal 4 gives 75%, and the bar is 75 * 160 / 100 = 120 pixels
			// wide. Overshooting progress is capped at the full 160.
			if ((percent = loadProgress * 100 / actionDeadline) > 100) {
				percent = 100;
			}
			fillColorRect(16776960, 40, 290, percent * 160 / 100, 2);
			if (textRenderer != null) {
				if (careerMatchIndex == 0 && targetScreen == 11 && mode == 1) {
					textRenderer.setPalette(4);
					// Player 0 on stage 11 in mode 1 gets a named greeting. The break skips the
					// generic loading text. Anchor 33 is HCENTER | BOTTOM.
					textRenderer.drawText(graphics,
							new StringBuffer().append(stringTable[0][267]).append(" ").append(playerName).append("!")
							.toString(), 120, 275, 33);
					break;
				}
				textRenderer.setPalette(6);
				textRenderer.drawText(graphics, stringTable[0][9], 120, 275, 33);
			}
			break;
		}
		case 8:
			switch (lastChoice) {
			case 42:
				drawConfirmMenu();
				break;
			default:
				paintMenu();
				break;
			}
			break;
		case 11:
			drawMatch();
			break;
		case 15:
			drawDifficultyMenu();
			break;
		case 16:
			// Every '5' character in the text is replaced by '3' before display.
			drawMessage(243, stringTable[0][289].replace('5', '3'));
			break;
		case 17:
			switch (subState) {
			case 0:
				switch (lastChoice) {
				case 5:
					drawConfirmMenu();
					setLabels(100, 101);
					break;
				default:
					drawProfileEditor();
					break;
				}
				break;
			case 1:
				drawStatPointsScreen();
				break;
			case 2:
				if (needsRedraw) {
					drawStatPointsScreen();
					drawScanlines(0, 0, 240, 320);
					paintHeader(graphics, 0, 149);
					setLabels(107, 108);
					fillGradientRect(graphics, 50, 100, 140, 96, 16146603, 16287691, true);
					drawBorderAbove(50, 100, 190, 100, borderColorTop, 2, true);
					drawBorderBelow(50, 196, 190, 196, borderBottom, 2, true);
					textRenderer.setPalette(7);
					textRenderer.drawWrappedText(stringTable[3][23],
							textRenderer.wrapText(stringTable[3][23], 135, 0), 120, 135, 0, -1, 3, false);
					textRenderer.setPalette(6);
					textRenderer.drawText(graphics, stringTable[3][24], 120, 180, 3);
				}
				break;
			case 3:
				drawInfoDialog();
				break;
			case 4:
				paintPlayerSelectScreen();
				break;
			default:
				break;
			}
			break;
		case 18:
			drawTeamPickScreen();
			break;
		case 19:
			drawNewCareerPrompt();
			break;
		case 22:
			try {
				drawHubScreen();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 23:
			try {
				switch (roomPage) {
				case 0:
					paintTrainingScreen();
					break;
				case 1:
					switch (lastChoice) {
					case 0:
						drawConfirmDialog();
						break;
					case 1:
						paintTeamScreen();
						break;
					case 2:
						drawListScreen();
						break;
					default:
						break;
					}
					break;
				case 2:
					drawProfileEditor();
					break;
				case 3:
					drawHubScreen();
					// 上下黑色遮罩
					graphics.setColor(0);
					// Both bars are letterboxSize tall, growing inward from the top and bottom
					// edges.
					graphics.fillRect(0, 0, 240, letterboxSize);
					graphics.fillRect(0, 320 - letterboxSize, 240, letterboxSize);
					// Entries 20 and 21 of the level row give the x and y of the icon.
					itemIcons.drawSprite(graphics, 3, levelLayout[levelIndex][20], levelLayout[levelIndex][21], 0);
					// At 160 the two bars each cover half of the 320-pixel height and meet, so the
					// text only appears on a fully black screen.
					if (letterboxSize == 160) {
						textRenderer.setPalette(0);
						// frameCounter must not be negative here. frameCounter % 4 cycles the
						// length 0 to 3, giving "", "Z", "ZZ", "ZZZ".
						textRenderer.drawTextBlock("ZZZ...".substring(0, frameCounter % 4), levelLayout[levelIndex][20] + 50, levelLayout[levelIndex][21] - 45, 3);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 24:
			// Message 7 is drawn over whatever is already on screen, without the gradient and
			// double frame.
			if (rewardType != 7) {
				fillGradientRect(graphics, 0, 0, 240, 320, 44783, 16710334, false);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(6, 4, 227, 247);
				graphics.drawRect(8, 6, 223, 243);
			}
			textRenderer.setPalette(0);
			switch (rewardType) {
			case 0:
				drawStagePanel(albumNewestRow, 25, 7);
				drawScanlines(0, 0, 240, 320);
				buttonSprites.drawSprite(graphics, 0, 48, 244, 0);
				drawScrollBar(graphics, 95, 145, 130, 80, 15);
				textRenderer.setPalette(7);
				// The same string is built for wrapping and for drawing, so the line breaks match
				// the drawn text.
				textRenderer.drawWrappedText(new StringBuffer().append(stringTable[2][98]).append("$").append(bonusValue).toString(),
						textRenderer.wrapText(new StringBuffer().append(stringTable[2][98]).append("$").append(bonusValue).toString(), 120, 0),
						160, 185, 0, -1, 3, false);
				break;
			case 1:
				headerFrame.drawSprite(graphics, 0, 85, 65, 0);
				helpSprite.setPalette(0);
				arrowSprite.drawSprite(graphics, 1, 120, 20, 0);
				helpSprite.drawWrappedText(stringTable[2][animCode],
						helpSprite.wrapText(stringTable[2][animCode], 170, 0), 40, 65, 0, -1, 6, false);
				textRenderer.drawTextBlock(new StringBuffer().append(stringTable[2][98]).append(bonusValue).toString(), 163, 280, 3);
				buttonSprites.drawSprite(graphics, 0, 48, 244, 0);
				break;
			case 7:
				drawMessage(242, stringTable[2][82]);
				break;
			default:
				break;
			}
			setLabels(97, -1);
			break;
		case 25:
			drawInfoDialog();
			break;
		case 26:
			drawShopScreen();
			break;
		case 28:
			switch (lastChoice) {
			case 39:
				drawHelpPages();
				break;
			case 40:
				drawConfirmMenu();
				break;
			default:
				drawOptionsScreen();
				break;
			}
			break;
		case 29:
			drawHelpPages();
			break;
		case 36:
			switch (lastChoice) {
			case 0:
				drawConfirmDialog();
				break;
			case 1:
				paintTeamScreen();
				break;
			case 2:
				drawListScreen();
				break;
			default:
				break;
			}
			break;
		case 37:
			drawMessage(216, messageText);
			break;
		case 44:
			drawMapScreen();
			break;
		case 45:
			switch (lastChoice) {
			case 39:
				drawHelpPages();
				break;
			case 41:
			case 42:
			case 47:
			case 50:
				drawConfirmMenu();
				break;
			default:
				drawPauseMenu();
				break;
			}
			break;
		case 46:
			// Once exit is requested the exit image is shown. Otherwise the yes/no prompt is drawn
			// only on a redraw request.
			if (exitRequested) {
				setLabels(-1, -1);
				stopMusic();
				stopLoop();
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				try{
				if (overlayImage == null)
				overlayImage = Image.createImage("/exit.png");
				g.drawImage(overlayImage, 120, 160, 3);
				}catch(IOException e){e.printStackTrace();}
			} else if (needsRedraw) {
				stopMusic();
				stopLoop();
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(16777215);
				g.setFont(bodyFont);
				g.drawString("是否退出游戏联网？", 45, 140, 0);
				g.drawString("是", 2, 298, 0);
				g.drawString("否", 220, 298, 0);
			}
			break;
		default:
			break;
		}
		drawLabels();
		// Cleared after every paint, so blocks guarded by needsRedraw draw once per request rather
		// than every frame.
		needsRedraw = false;
	}

	// 恢复可见性
	public final void showNotify() {
		// Forces the one-shot blocks to repaint, since the screen may have been overwritten while
		// hidden.
		needsRedraw = true;
		clockPaused = false;
		switch (screenId) {
		case 4:
		case 8:
			if (musicOn)
				resumePendingSound();
			break;
		case 11:
		case 45:
			// Screens 11 and 45 stay marked interrupted unless gameMode is 3 or subState is 6.
			// With no choice pending, play returns to screen 45.
			if (mode != 3 && subState != 6) {
				clockPaused = true;
				if (lastChoice == 0) {
					changeScreen(45);
				}
			}
			break;
		case 22:
			// Screen 22 always returns to screen 45 on resume.
			changeScreen(45);
			break;
		default:
			resumePendingSound();
			break;
		}
		// Resuming always resets the slot to 1 and unlocks input.
		buttonIndex = 1;
		lockControls = false;
		hidden = false;
	}

	// 隐藏通知
	public final void hideNotify() {
		hidden = true;
		clockPaused = true;
		lockControls = true;
		// 记录正在播放的声音，恢复时续播
		if (isLoopPlaying()) {
			pendingSound = loopSoundId;
			pendingLoops = loopSoundLoops;
		} else {
			pendingSound = -1;
			pendingLoops = 1;
		}
		stopMusic();
		stopLoop();
		clearKeys();
	}
    private static boolean thirdPickChosen;
    private static boolean fourthPickChosen;
    static int keyState;
    static int heldKeys;
    private static int releaseEvents;
    private static int releasedKeys;
    private static int lastKey;
    private static int mapMarkerX;
    private static int mapMarkerY;
    private static int mapTargetX;
    private static int mapTargetY;

    // Enters the given screen: sets up its state and soft key labels.
    private static void changeScreen(int i) {
        int length;

        // screenId still holds the screen being left during this switch. Checks against screenId
        // here therefore compare with the previous screen.
        switch (i) {
            case 1: // '\001'
                lastTickMillis = System.currentTimeMillis();
                break;

            case 2: // '\002'
                loadSprite("/d1", false, 0, true);
                lastTickMillis = System.currentTimeMillis();
                setLabels(-1, -1);
                break;

            case 3: // '\003'
                buttonIndex = 1;
                break;

            case 4: // '\004'
                if (musicOn)
                    playMusic(0);
                setLabels(-1, -1);

                cursorIndex = 0;
                break;

            case 5: // '\005'
                setLabels(-1, -1);
                break;

            case 8: // '\b'
                Sprite.clearCache();
                menuActive = true;
                menuLeaving = false;
                resetMenuSlide();
                cursorIndex = 0;
                lastChoice = 0;
                buttonIndex = 1;
                mode = -1;
                backgroundLayer.imageCache[0] = null;
                backgroundLayer.setPalette(1);
                textRenderer.setPalette(4);
                // Music is not restarted when coming from screens 4, 28, 29 or 37.
                if (screenId != 4 && musicOn && screenId != 28 && screenId != 29 && screenId != 37)
                    playMusic(0);
                setLabels(100, -1);

                lastScreen = 0;
                break;

            case 11: // '\013'
                setLabels(77, -1);
                clockPaused = false;
                initMatch();
                break;

            case 15: // '\017'
                if (careerMatchIndex != -1) {
                    if (careerMatchIndex == 0 && !bonusDone) {
                        // levels is read at even indexes only, careerStage*2.
                        levelIndex = stageTable[careerStage << 1];
                        changeScreenWithLoading(11);
                    } else if (bonusActive) {
                        rewardType = bonusIds[careerMatchIndex];
                        levelIndex = stageTable[careerStage << 1];
                        changeScreenWithLoading(24);
                    } else {
                        levelIndex = stageTable[careerStage << 1];
                        changeScreenWithLoading(21);
                    }
                    // With a slot chosen, another screen is requested and this call records screen
                    // 5 instead of 15.
                    i = 5;
                    break;
                }
                if (screenId == 8) {
                    cursorIndex = 0;
                    careerDifficulty = 0;
                } else
                    cursorIndex = careerDifficulty;
                setLabels(100, 101);
                break;

            case 16: // '\020'
                setLabels(103, 101);
                frameCounter = 0;
                break;

            case 17: // '\021'
                playerName = "";
                codeField = "";
                lastKey = 0;
                firstLastKey = 0;
                secondLastKey = 0;
                nameKeyDigit = nameCharIndex = codeKeyDigit = codeCharIndex = 0;
                codeCursor = nameCursor = -1;
                // nameChars and codeChars must each hold at least 10 characters.
                for (int j = 0; j < 10; j++)
                    nameChars[j] = ' ';

                for (int j = 0; j < 10; j++)
                    codeChars[j] = ' ';

                reachStat = timingStat = strengthStat = statPointsSpent = guardStat = 0;
                cursorIndex = 0;
                needsRedraw = true;
                setLabels(-1, 101);
                idleStartTime = System.currentTimeMillis();
                break;

            case 18: // '\022'
                setLabels(100, 101);

                cursorIndex = 0;
                fourthPickChosen = thirdPickChosen = secondPickChosen = firstPickChosen = lineupComplete = false;
                playerPicked = new boolean[8];
                unitCharacters = new int[4];
                completedCount = 0;
                quickMatchDifficulty = 1;
                // Stops at the first unset badge, so this counts only the leading run of set
                // flags.
                for (int j = 0; j < 8 && badgeFlags[j]; j++)
                    if (badgeFlags[j])
                        completedCount++;

                break;

            case 19: // '\023'
                cursorIndex = 0;
                bonusFresh = false;
                setLabels(100, -1);
                break;

            case 22: // '\026'
                Sprite.clearCache();
                if (screenId == 23 && roomPage != 4)
                    setLabels(77, 101);
                else if (submenuOpen && animCode == 0)
                    setLabels(77, 101);
                else
                    setLabels(77, -1);
                // Coming back from screens 23, 25 or 26 leaves the music alone. Levels other than
                // 0-2 start no loop.
                if (screenId != 23 && screenId != 26 && screenId != 25 && musicOn)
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
                switch (roomPage) {
                case 0: // '\0'
                    cursorIndex = 0;
                    setLabels(96, 95);
                    // Saves the round progress when entering scene 0 of this screen.
                    pendingHeadGear = wornHeadGear;
                    pendingBodyGear = wornBodyGear;
                    pendingFeetGear = wornFeetGear;
                    break;

                case 1: // '\001'
                    switch (lastChoice) {
                    case 0: // '\0'
                        cursorIndex = 1;
                        setLabels(100, 101);
                        break;

                    case 1: // '\001'
                        cursorIndex = 0;

                        length = 0;
                        for (int j = 0; j < 8; j++)
                            if (playerAvailable[j])
                                length++;

                        tabCount = length;
                        setLabels(-1, 101);
                        break;

                    case 2: // '\002'
                        cursorIndex = 0;
                        albumScroll = 0;
                        setLabels(-1, 101);
                        break;
                    }
                    break;

                case 2: // '\002'
                    cursorIndex = 2;
                    draftTopStyle = lookTopStyle;
                    draftTopColor = lookTopColor;
                    draftMiddleStyle = lookMiddleStyle;
                    draftMiddleColor = lookMiddleColor;
                    draftBaseColor = lookBaseColor;
                    setLabels(96, 95);
                    break;

                case 3: // '\003'
                    restFadeTicks = 0;
                    setLabels(-1, -1);
                    break;

                case 4: // '\004'
                    submenuOpen = false;
                    hidden = false;
                    break;
                }

                if (hidden && musicOn)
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
                setLabels(97, -1);
                break;

            case 25: // '\031'
                setLabels(93, 94);
                buildMessageText();
                break;

            case 26: // '\032'
                if (hidden && musicOn)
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
                cursorIndex = 0;
                subState = 0;
                setLabels(100, 101);
                break;

            case 28: // '\034'
                cursorIndex = 0;
                setLabels(100, 101);
                break;
            case 29: // '\035'
                cursorIndex = 0;
                setLabels(-1, 101);
                break;

            case 36: // '$'
                switch (lastChoice) {
                case 0: // '\0'
                    cursorIndex = 1;
                    setLabels(100, 101);
                    screenId = i;
                    needsRedraw = true;
                    return;

                case 1: // '\001'
                    cursorIndex = 0;

                    length = 0;
                    for (int j = 0; j < 8; j++)
                        if (playerAvailable[j])
                            length++;

                    tabCount = length;
                    setLabels(-1, 101);
                    screenId = i;
                    needsRedraw = true;
                    return;

                case 2: // '\002'
                    cursorIndex = 0;
                    albumScroll = 0;
                    setLabels(-1, 101);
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
                messageText = stringTable[3][26].substring(0, length) + "" + ((MIDlet)GloftBEVO.instance).getAppProperty("MIDlet-Version") + " " + stringTable[3][26].substring(length + 5);

                if (bonusFresh)
                    setLabels(99, 103);
                else
                    setLabels(99, 101);
                break;

            case 44: // ','
                mapCourtIndex = 0;
                frameCounter = 0;
                if (mode == 1)
                    mapCourtIndex = stageTable[careerStage << 1];
                // Map coordinates are scaled by 128 (shift of 7), so a map position of 10 becomes
                // 1280 in camera units.
                mapMarkerX = mapLocations[mapCourtIndex][0] << 7;
                mapMarkerY = mapLocations[mapCourtIndex][1] << 7;
                mapTargetX = mapMarkerX;
                mapTargetY = mapMarkerY;
                mapMarkerMoving = false;
                if (mode == 0)
                    setLabels(100, 101);
                else
                    setLabels(-1, -1);
                break;

            case 45: // '-'
                stopMusic();
                stopLoop();
                cursorIndex = 0;
                lastChoice = 0;
                buttonIndex = 1;
                setLabels(100, 101);

                clockPaused = true;
                inBackground = true;
                // Re-entering screen 45 keeps the earlier return screen instead of recording
                // screen 45 itself.
                if (screenId != 45)
                    lastScreen = screenId;
                break;

            case 46: // '.'
                setLabels(-1, -1);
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
    protected final void keyPressed(int i) {
        int j = keyToMask(i);

        // Edge-triggered: keyState gets the bit only on the first press while the key is not held,
        // so auto-repeat adds nothing.
        if ((heldKeys & j) == 0) {
            keyState |= j;
            heldKeys |= j;
        }

        // The raw key code is kept for text entry on screen 17.
        if (screenId == 17 && subState == 0 && (cursorIndex == 0 || cursorIndex == 1))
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

    private static void setLabels(int i, int j) {
        // A redraw is requested only when a label actually changes. Labels of 0 or below are not
        // drawn, so -1 hides a soft key.
        if (leftLabel != i || rightLabel != j)
            needsRedraw = true;
        leftLabel = i;
        rightLabel = j;
    }

    private static void drawLabels() {
        if (leftLabel > 0 || rightLabel > 0) {
            textRenderer.setPalette(6);
            if (leftLabel > 0)
                textRenderer.drawText(graphics, stringTable[0][leftLabel], 2, 323, 36);
            if (rightLabel > 0)
                textRenderer.drawText(graphics, stringTable[0][rightLabel], 238, 323, 40);
        }

        // On screen 11 this label is drawn over the right soft key position.
        if (screenId == 11 && cheatEnabled && mode != 3 && (subState == 1 || subState == 0))
            textRenderer.drawText(graphics, stringTable[0][58], 238, 323, 40);
    }

    private static int blockCount;
    private static int blockReadPos;
    private static int blockOffsets[];
    private static byte blockData[][];
    private static DataInputStream dataStream;
    private static void loadDataFile(String path, boolean loadAll) {
        closeDataFile();
        try {
            // Header is a 2-byte little-endian block count followed by that many 4-byte
            // little-endian offsets. Block j spans offsets[j] to offsets[j+1], so the last offset
            // only marks the end and blockCount-1 blocks can be read.
            blockCount = (dataStream = new DataInputStream(GloftBEVO.instance.getClass().getResourceAsStream(path))).read() & 0xff;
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
                        dataStream.readFully(blockData[j]);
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
                    dataStream.readFully(data);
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

    private static Sprite loadSprite(String path, boolean loadAll, int index, boolean closeAfter) {
        if (path != null)
            loadDataFile(path, loadAll);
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
            int base = (srcY >> 16) * srcWidth, srcX = 0;
            for (int end = pos + dstWidth - rest; pos < end;) {
                dst[pos++] = src[base + (srcX >> 16)];
                dst[pos++] = src[base + ((srcX += xStep) >> 16)];
                dst[pos++] = src[base + ((srcX += xStep) >> 16)];
                dst[pos++] = src[base + ((srcX += xStep) >> 16)];
                srcX += xStep;
            }
            for (int end = pos + rest; pos < end;) {
                dst[pos++] = src[base + (srcX >> 16)];
                srcX += xStep;
            }
            srcY += yStep;
        }
    }

    private static void initStringBlock(int table, byte data[], byte offsets[]) {
        stringBytes[table] = data;
        int count;
        if (offsets != null) {
            // With an offset table, the first two bytes hold the little-endian string count,
            // followed by one 2-byte end position per string. Each end position points one past
            // the string's terminator byte.
            count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            stringEnds[table] = new short[count];
            int pos = 2;
            for (int n = 0; n < count; n++) {
                stringEnds[table][n] = (short)((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
            }
        } else {
            count = 0;
            // Without an offset table, strings are zero-terminated. Each zero at n records n+1 as
            // that string's end.
            for (int n = 0; n < stringBytes[table].length; n++) {
                if (stringBytes[table][n] == 0) {
                    count++;
                }
            }
            stringEnds[table] = new short[count];
            int next = 0;
            for (int n = 0; n < stringBytes[table].length; n++) {
                if (stringBytes[table][n] == 0) {
                    stringEnds[table][next++] = (short)(n + 1);
                }
            }
        }
        stringTable[table] = new String[count];
        for (int n = 0; n < count; n++) {
            stringTable[table][n] = getString(table, n);
        }
        // The raw bytes and end positions are released once every string is decoded, so getString
        // on this table only works while it is loading.
        stringBytes[table] = null;
        stringEnds[table] = null;
    }

    private static String getString(int table, int index) {
        // Out-of-range indexes and zero-length strings give "". An unsupported encoding gives
        // null.
        if (index < 0 || index >= stringEnds[table].length) {
            return "";
        }
        int start = index == 0 ? 0 : stringEnds[table][index - 1] & 0xffff;
        int size;
        // Length excludes the terminator. For the bytes "ab\0c\0" the ends are 3 and 5: string 0
        // starts at 0 with size 2 ("ab"), and string 1 starts at 3 with size 1 ("c").
        if ((size = (stringEnds[table][index] & 0xffff) - start - 1) == 0) {
            return "";
        }
        String s = null;
        try {
            byte bytes[] = new byte[size];
            System.arraycopy(stringBytes[table], start, bytes, 0, size);
            s = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            unsupportedencodingexception.printStackTrace();
        }
        return s;
    }
    static int round;
    private static int logOffset;

    /**
     * Advances the serve sequence one step per call for serveState 2, 3, 4 and 6; other values leave
     * it unchanged.
     */
    static void advanceServe() {
        Actor server = units[sideServers[servingSide]];
        switch (serveState) {
        case 2:
            serveAimOut = false;
            perfectServe = false;
            serveState++;
            if (Math.abs(server.x) == 25216) {
                aiRoll = 1;
            }
            if (aiRoll == 1) {
                // Aims at the half opposite the server: server.x = 25216 gives serveAimX = -8036, and server.x
                // = 0 gives 0.
                serveAimX = 8036 * ((-server.x > 0 ? 1 : (-server.x < 0 ? -1 : 0)));
            } else {
                serveAimX = 8036 * ((-server.x > 0 ? 1 : (-server.x < 0 ? -1 : 0)));
            }
            serveAimZ = 6592;
            break;
        case 3:
            // The serve counts as in only when serveAimZ is within 2304..10880 and |serveAimX| is within
            // 8036..19072; otherwise serveAimOut is set.
            if (serveAimZ <= Ball.COURT_FAR_Z && serveAimZ >= Ball.COURT_NEAR_Z && Math.abs(serveAimX) <= Ball.COURT_X
                    && Math.abs(serveAimX) >= 8036) {
                serveAimOut = false;
            } else {
                serveAimOut = true;
            }
            serveState++;
            serveMeter = 0;
            serveMeterRising = true;
            break;
        case 4:
            serveTimer = 16;
            // perfectServe is set only when serveMeter is exactly 10 at this step.
            if (serveMeter == 10 && !serveAimOut) {
                perfectServe = true;
            }
            serveState++;
            countdown = 0;
            break;
        case 6:
            serveState++;
            if (serveTimer == 6 && !serveAimOut) {
                perfectServe = true;
            }
            if (aiRoll == 1) {
                server.setState(5);
            } else {
                server.setState(4);
            }
            setLabels(77, -1);
            break;
        default:
            break;
        }
    }

    /**
     * Finds the first free slot among the 8 sparks; a slot is free while its frame is 0. The
     * position is stored minus the current offsets, so the spark stays put on the field when
     * offsetX or offsetY change later. Returns false and drops the sprite when all 8 slots are
     * busy.
     */
    private static boolean spawnTrail(int x, int y, int frame) {
        for (int i = 0; i < 8; i++) {
            if (sparks[i][2] == 0) {
                sparks[i][0] = x - offsetX;
                sparks[i][1] = y - offsetY;
                sparks[i][2] = frame;
                return true;
            }
        }
        return false;
    }

    private static void drawBallTrail(Graphics graphics) {
        for (int i = 0; i < 8; i++) {
            if (sparks[i][2] != 0) {
                // Frames are 1-based because 0 marks an empty slot, so frame 1 draws
                // spriteImages[0]. Adding the offsets back turns the stored field position into a
                // screen position.
                graphics.drawImage(spriteImages[sparks[i][2] - 1], sparks[i][0]
                        + offsetX, sparks[i][1] + offsetY, Graphics.HCENTER
                        | Graphics.VCENTER);
            }
        }
    }

    private static void changeStage(int stage) {
        int startX, startY;
        switch (stage) {
        case 0:
            // A flag value of 2 ends the match, so this runs stage 5 instead. Reassigning stage
            // makes the checks after the switch and the final subState use 5 rather than 0.
            if (setsWon[0] == 2 || setsWon[1] == 2) {
                changeStage(5);
                stage = 5;
                break;
            }
            perfectServe = false;
            idleStart = frameCounter;
            units[0].place(-15892, 3733, 0, 0, 2);
            units[1].place(-9535, 9449, 0, 0, 2);
            units[2].place(15892, 3733, 0, 1, 2);
            units[3].place(9535, 9449, 0, 1, 2);
            startX = -15892;
            startY = 3733;
            ball.x = startX;
            ball.y = 0;
            ball.z = startY;
            ball.velX = 0;
            ball.velY = 0;
            ball.velZ = 1;
            ball.bounceCount = 0;
            ball.touchCount = 0;
            ball.spin = 0;
            if (servingSide == 0) {
                units[sideServers[servingSide]].setPosition(
                        -(25216 + baseX - 6144 - 640), 0, 2304 + baseY);
                // Picks the serving unit's partner in the same pair. For owner 3 with team 1 this
                // gives (4 % 2) + 2 = 2, and for owner 0 with team 0 it gives 1.
                units[((sideServers[servingSide] + 1) % 2) +
                        (units[sideServers[servingSide]].team << 1)].setPosition(
                        -9535, 0, 9449);
                units[sideServers[servingSide]].timer = 0;
            } else {
                units[sideServers[servingSide]]
                        .setPosition(25216 + baseX - 6144 - 640, 0,
                                10878 - baseY);
                units[((sideServers[servingSide] + 1) % 2) +
                        (units[sideServers[servingSide]].team << 1)].setPosition(9535, 0,
                        9449);
                units[sideServers[servingSide]].timer = 0;
            }
			units[sideServers[servingSide]].setState(2);
            // Snaps unit 0 to exactly plus or minus 25216, keeping its sign. advanceServe
            // compares Math.abs(server.x) with 25216 to set aiRoll, and the setPosition above only
            // lands there when baseX is 6784.
            if (sideServers[servingSide] == 0) {
                units[0].x = (units[0].x > 0 ? 1
                        : (units[0].x < 0 ? -1 : 0)) * 25216;
            }
            if (sideServers[servingSide] == 0 && round == 1 && tutorialStep < 11) {
                int bonusLine = 18;
                tipTicks = 36;
                tipStringIndex = bonusLine;
                tutorialStep = 11;
            }
            ball.setPosition(servingSide == 0 ? -28160 : 28160, 0,
                    0);
            ball.predictions[4][0] = 0;
            ball.predictions[4][1] = 0;
            for (int i = 0; i < 4; i++) {
                units[i].speed = 0;
                if (units[i].powered) {
                    units[i].power = 0;
                }
                units[i].powered = false;
                units[i].stun = 0;
            }
            offsetX = -160;
            touchStage = 0;
            designatedPlayer = -1;
            activeHitter = -1;
            ballSide = (servingSide + 1) % 2;
            subState = 0;
            // advanceServe acts only when serveState is 2, 3, 4 or 6. Starting at 1 leaves the
            // machine idle until something else advances it.
            if (sideServers[servingSide] == 0) {
                serveState = 2;
            } else {
                serveState = 1;
            }
            aiRoll = 0;
            lastShotKind = 0;
            hitFlag = -1;
            // No default combo is chosen while loading, so initMatch's first call to stage 0 claims
            // no slot. Resetting comboCode to -1 afterwards makes the next serve choose again.
            if (comboCode == -1 && !loading) {
                if (servingSide == 0) {
                    comboCode = 9;
                } else {
                    comboCode = 10;
                }
            }
            if (comboCode != -1 && mode != 3 && subState != 7) {
                queueMessage(comboCode);
            }
            comboCode = -1;
            rallyDecided = false;
            ghostTrailActive = false;
            actorSlots[5].playAnimation(-1);
            actorSlots[6].playAnimation(-1);
            stripeFlashActive = false;
            setPending(sideServers[servingSide], -1);
            break;
        case 2: {
            if (servingSide == 0) {
                playMusic(8);
            } else {
                playMusic(26);
            }
            Actor hitter = units[lastHitter];
            int side = servingSide;
            setPending(side, side + 1);
            // pointStreak counts a streak: it is positive for consecutive side 0 points and negative
            // for side 1, and it restarts when the other side scores. Three side 0 points give 3;
            // a side 1 point after that gives 0 and then -1.
            if (side == 0) {
                if (pointStreak < 0) {
                    pointStreak = 0;
                }
                pointStreak++;
                units[0].setState(12);
                units[1].setState(12);
                units[2].setState(13);
                units[3].setState(13);
            } else {
                if (pointStreak > 0) {
                    pointStreak = 0;
                }
                pointStreak--;
                units[2].setState(12);
                units[3].setState(12);
                units[0].setState(13);
                units[1].setState(13);
            }
            int roll = randomRange(0, 99);
            // A hint is shown for last shot (lastShotKind) 3 or 4 when the scoring side matches the hitter's half
            // (x > 0 means side 1) and roll is below 50. It is also shown for shots 5, 8 or 13
            // when roll is below 25.
            if (hintsEnabled && (((lastShotKind == 4 || lastShotKind == 3) &&
                    side == (hitter.x > 0 ? 1 : 0) &&
                    roll < 50)
                    ||
                    ((lastShotKind == 8 || lastShotKind == 5 ||
                            lastShotKind == 13) &&
                            roll < 25))) {
                pendingStage = 3;
                actionDeadline = frameCounter + 30;
                if (side == 0) {
                    if (pointStreak > 2) {
                        hintMode = 4;
                    } else {
                        if (hitter.powered) {
                            hintMode = 3;
                        } else if (lastShotKind == 13 || lastShotKind == 11 ||
                                lastShotKind == 12) {
                            hintMode = 2;
                        } else {
                            hintMode = 5;
                        }
                    }
                } else {
                    // Only a side 1 streak beyond -2 is reset here. A side 0 streak keeps growing.
                    if (pointStreak < -2) {
                        hintMode = 9;
                        pointStreak = 0;
                    } else {
                        int coinRoll;
                        if ((coinRoll = randomRange(0, 1)) == 0) {
                            hintMode = 7;
                        } else {
                            hintMode = 8;
                        }
                    }
                }
            } else {
                pendingStage = 0;
                actionDeadline = frameCounter + 30;
            }
            scoreSlideX = -20;
            droppingScoreY = -30;
            scoreSlideDone = false;
            scoreLanded = false;
            droppingScoreSpeed = 0;
            // These are the scores to display after this point. setScores itself is not changed
            // here.
            shownScore0 = setScores[0];
            shownScore1 = setScores[1];
            if (side == 0) {
                shownScore0++;
            } else {
                shownScore1++;
            }
            break;
        }
        case 3:
            replayFrame = replayStart;
            replayFrameTicks = 0;
            replayPaused = false;
            logOffset = 0;
            offsetY = -30;
            setLabels(77, -1);
            break;
        case 4:
            // Halves gate but never lets it fall below 10: 36 becomes 18, and 18 becomes 9, which
            // is raised to 10.
            if ((gate /= 2) < 10) {
                gate = 10;
            }
            break;
        case 5: {
            if (mode == 1) {
                scriptActive = false;
                newPlayerUnlocked = false;
                stageMatchCount++;
                matchesPlayed++;
                careerMatchIndex++;
                boolean firstFlag;
                if (firstFlag = (setsWon[0] == 2)) {
                    matchesWon++;
                } else {
                    matchesLost++;
                }
                // careerMatchIndex has already been incremented, so this reads the entry for its
                // previous value.
                rewardType = bonusIds[careerMatchIndex - 1];
                if (forceFinalReward) {
                    rewardType = 7;
                }
                switch (rewardType) {
                case 0: {
                    boolean copy = firstFlag;
                    // albumEntries is used as a ring. albumNewestRow is pre-incremented and wraps from 80 to 0,
                    // while albumEntryCount counts stored rows and stops at 81.
                    if (++albumNewestRow > 80) {
                        albumNewestRow = 0;
                    }
                    albumEntries[albumNewestRow][0] = copy ? 0 : 1;
                    albumEntries[albumNewestRow][1] = lookBaseColor;
                    albumEntries[albumNewestRow][2] = lookTopStyle;
					albumEntries[albumNewestRow][3] = lookTopColor;
					albumEntries[albumNewestRow][4] = lookMiddleStyle;
					albumEntries[albumNewestRow][5] = lookMiddleColor;
					albumEntries[albumNewestRow][6] = unitCharacters[2];
					albumEntries[albumNewestRow][7] = pickNextMessageIndex(copy);
					albumEntries[albumNewestRow][8] = levelIndex;
                    albumEntries[albumNewestRow][9] = copy ? 1 : 0;
                    if (++albumEntryCount > 81) {
                        albumEntryCount = 81;
                    }
					rewardType = 0;
					addRoundBonus();
					break;
				}

                case 1:
					animCode = pickNextMessageIndex(firstFlag);
					addRoundBonus();
					break;

                case 2: {
                    // Unlocks at most one entry per call: the first one still unavailable.
                    for (int ii = 0; ii < playerAvailable.length; ii++) {
                        if (!playerAvailable[ii]) {
                            playerAvailable[ii] = true;
                            newPlayerUnlocked = true;
                            badgeFlags[ii] = true;
                            albumNotice = true;
                            break;
                        }
                    }
                    break;
                }

                case 7:
                    bonusDone = true;
                    break;

                default:
                    scriptActive = false;
                    break;
                }
                // Any earlier state jumps to 11. States 21, 23 and 28 move to the next state.
                if (tutorialStep < 11) {
					tutorialStep = 11;
				} else if (tutorialStep == 21 || tutorialStep == 23 || tutorialStep == 28) {
					tutorialStep += 1;
				}
                if ((careerEnergy -= 10) < 0) {
                    careerEnergy = 0;
				}
				syncRecordStore(true);
			}

			stopLoop();
			if (setsWon[0] == 2) {
				queueMessage(6);
				playMusic(1);
			} else {
				queueMessage(7);
				playMusic(2);
			}
			break;
		}

        case 6:
            if (mode == 1) {
                setLabels(97, -1);
            } else if (mode == 0) {
                setLabels(107, 108);
            }
            break;
        case 8:
        case 7:
            // subState must be set here because the position tables below branch on it.
            subState = stage;
            endCurtainPos = new int[4][2];
            endCurtainTargets = new int[4][2];
            endBarY = new int[4];
            endBarTargetY = new int[4];
            animTimer = 0;
            endScrollSpeed = -8;
            if (subState == 8) {
                endCurtainPos[0][0] = -14592;
                endCurtainPos[0][1] = 33280;
                endCurtainPos[1][0] = -14592;
                endCurtainPos[1][1] = 40960;
                endCurtainPos[2][0] = 45312;
                endCurtainPos[2][1] = 33280;
                endCurtainPos[3][0] = 45312;
                endCurtainPos[3][1] = 40960;
            } else {
                endCurtainPos[0][0] = 30720;
                endCurtainPos[0][1] = 33280;
                endCurtainPos[1][0] = 30720;
                endCurtainPos[1][1] = 40960;
                endCurtainPos[2][0] = 0;
                endCurtainPos[2][1] = 33280;
                endCurtainPos[3][0] = 0;
                endCurtainPos[3][1] = 40960;
            }
            endCurtainTargets[0][0] = 4480;
            endCurtainTargets[0][1] = 33280;
            endCurtainTargets[1][0] = 10240;
            endCurtainTargets[1][1] = 40960;
            endCurtainTargets[2][0] = 26240;
            endCurtainTargets[2][1] = 33280;
            endCurtainTargets[3][0] = 20480;
            endCurtainTargets[3][1] = 40960;
            if (subState == 8) {
                endBarY[0] = -1;
                endBarY[1] = -1;
                // 160 + 160 + 1 = 321.
                endBarY[2] = 160 + 160 + 1;
                endBarY[3] = 160 + 160 + 1;
            } else {
                endBarY[0] = 0;
                endBarY[1] = 160;
                endBarY[2] = 160;
                endBarY[3] = 320;
            }
            endBarTargetY[0] = 0;
            endBarTargetY[1] = 28;
            endBarTargetY[2] = 260;
            endBarTargetY[3] = 320;
            offsetX = 0;
            setLabels(-1, -1);
            if (stage == 7) {
                playLooped(1, 1);
            }
            break;
        }
        // Stages 3, 6, 7 and 8 set their own labels, and modes 3 and 7 keep whatever labels are
        // already showing.
        if (stage != 3 && mode != 3 && mode != 7 && stage != 6 && stage != 7 && stage != 8) {
            setLabels(77, -1);
        }
        // subState always ends as the stage actually handled, so it is 5 after the redirect from
        // stage 0.
        subState = stage;
    }

    private static void initMatch() {
        round = 0;
        loading = true;
        messageStep = -1;
        offsetX = 0;
        for (int i = 0; i < 3; i++) {
            messageQueue[i] = -1;
        }
        comboCode = -1;
        (setsWon = new int[2])[0] = 0;
        setsWon[1] = 0;
        (setScores = new int[2])[0] = 0;
        setScores[1] = 0;
        setPointTarget = 7;
        pointsCap = 10;
        currentSetNumber = 1;
        servingSide = 0;
        (sideServers = new int[2])[0] = 0;
        sideServers[1] = 3;
        lastShotKind = 0;
        for (int i = 0; i < 4; i++) {
            units[i].power = 0;
        }
        // Stage 0 runs while loading is still true, and outside mode 3 stage 7 then replaces
        // subState.
        changeStage(0);
        if (mode == 3) {
            setupTutorialStep();
        } else {
            changeStage(7);
        }
        java.lang.System.gc();
        loading = false;
    }

    /**
     * Allocated once and reused. The third element is reset to 0 for every new event.
     */
    private static void setPending(int code, int value) {
        if (cameraFocus == null) {
            cameraFocus = new int[3];
        }
        cameraFocus[0] = code;
        cameraFocus[1] = value;
        cameraFocus[2] = 0;
    }

    /**
     * activeHitter is cleared even when no hitter was active.
     */
    static void clearHitter() {
        if (activeHitter != -1) {
            units[activeHitter].release();
        }
        activeHitter = -1;
    }

    static void advanceTouch(int target) {
        touchStage++;
        designatedPlayer = target;
    }

    static void clearHighlights() {
        ball.highlighted = false;
        for (int i = 0; i < 4; i++) {
            units[i].highlighted = false;
        }
    }

    /**
     * A notice arriving while another is active, or in mode 3, is dropped, not queued.
     */
    static void announce(int notice) {
        if (!bannerVisible && mode != 3) {
            bannerX = -50;
            animCode = notice;
            bannerVisible = true;
            bannerHoldTicks = 0;
        }
    }
    static int stateValue;
    static boolean screenFlag;
    private static boolean optionFlag;
    static int settingValue;
    static int menuValue;

    /**
     * Paints one frame into the graphics field, chosen by subState. subState 3 replays a logged
     * frame and returns. Otherwise the match scene and HUD are drawn unless a debug screen is
     * open. The debug screens also read keyState and heldKeys and change unit values while
     * drawing. The subState 6, 7 and 8 and tipTicks overlays are drawn last, on top of everything.
     */
    private static void drawMatch() {
        switch (subState) {
            case 3:
                // replays one recorded frame of the entity log
                short[] record;
                // Row replayFrame of the ring written by the live branch below. x was stored relative
                // to offsetX and the current offsetX is added back, so the replay follows the
                // current camera.
                record = replayLog[replayFrame];
                drawTransition();
                drawNetSide();
                drawNetLayer(0);
                // The low byte is the slot that cursor layer 1 goes with. A high byte of 1 puts
                // that layer before the part and 0 puts it after, matching the live ball.farSide
                // order.
                int highlightSlot = record[56] & 0xff;
                boolean highlightBefore = record[56] >> 8 == 1;
                int slotIndex = 0;
                while (slotIndex < 8) {
                    short slot;
                    int sheetIndex;
                    // An id of -1 marks an inactive slot, and a Marker with a negative sheetIndex
                    // is skipped too. Both assignments happen inside the test, so sheetIndex is
                    // read only for a non-negative id.
                    if ((slot = record[slotIndex * 7]) >= 0 && (sheetIndex = actorSlots[slot].sheetIndex) >= 0) {
                        int part = record[slotIndex * 7 + 1] >> 8;
                        int partFrame = record[slotIndex * 7 + 1] & 0xff;
                        int x = record[slotIndex * 7 + 2] + offsetX;
                        int y = record[slotIndex * 7 + 3] + offsetY;
                        int flip = record[slotIndex * 7 + 4] >> 8;
                        int palette = record[slotIndex * 7 + 4] & 0xff;
                        short shadowFrame;
                        // Slot 7 never has shadow fields written, so its shadow frame is forced to
                        // -1 here instead of read.
                        shadowFrame = slot != 7 ? record[slotIndex * 7 + 5] : -1;
                        int shadowY = record[slotIndex * 7 + 6] + offsetY;
                        if (shadowFrame >= 0)
                            shadowSprite.drawSprite(graphics, shadowFrame, x, shadowY, flip);
                        Sprite sheet = actorSheets[sheetIndex];
                        // Sheet 0 is drawn through the Actor, which receives the part and frame.
                        // Every other sheet draws the part directly.
                        if (sheetIndex == 0) {
                            // Each entry draws inside its own try, so a failure in one slot,
                            // including a failed cast to Actor, still leaves the rest of the frame
                            // drawn.
                            try {
                                Actor actor = (Actor) actorSlots[slot];
                                sheet.setPalette(palette);
                                actor.drawActor(part, partFrame, x, y, flip);
                            } catch (Exception exception) {
                            }
                        } else {
                            try {
                                if (highlightSlot == slot && highlightBefore)
                                    drawNetLayer(1);
                                sheet.setPalette(palette);
                                sheet.drawPart(part, partFrame, x, y, flip);
                                if (highlightSlot == slot && !highlightBefore)
                                    drawNetLayer(1);
                            } catch (Exception exception1) {
                            }
                        }
                    }
                    slotIndex++;
                }
                drawNetLayer(2);
                graphics.setColor(0);
                // Black bars over the top 16 px and bottom 38 px of the 240x320 area frame the
                // replay before its controls are drawn on top.
                graphics.fillRect(0, 0, 240, 16);
                graphics.fillRect(0, 282, 240, 38);
                replaySprite.drawSprite(graphics, 1, 240, 19, 0);
                if (!replayPaused)
                    replaySprite.drawSprite(graphics, 2, 240, 19, 0);
                else
                    replaySprite.drawSprite(graphics, 3, 240, 19, 0);
                // Blinks: shown for 6 frames out of every 12.
                if (frameCounter % 12 < 6)
                    replaySprite.drawSprite(graphics, 0, 10, 10, 0);
                textRenderer.setPalette(6);
                textRenderer.drawTextBlock(stringTable[1][hintMode], 141, 301, 3);
                buttonSprites.drawSprite(graphics, 0, 34, 300, 0);
                // Returning here keeps a replay frame from also drawing the live scene, the debug
                // screens and the overlays below.
                return;
        }
        // On screen 11 with subState 0 or 1 this branch also writes every frame into replayLog
        // for the replay.
        if (!inSkillsScreen && !debugFreeze) {
            drawTransition();
            int imagesize[] = new int[2];
            // Targets show only while ball.distance is under spikeTimerLimit, which the AI debug screen
            // keeps between 1 and 8. The spot depends on ballType2 and touchStage. ballType2 8
            // also turns the animated ballType 5 into 1.
            if (ballHigh && 0 == ballSide && screenId == 11 && ball.spikeTimer < spikeTimerLimit) {
                if (lastShotKind == 8) {
                    projectPoint(imagesize, ball.predictions[4][0], 0, ball.predictions[4][1]);
                    if (ballType == 5)
                        ballType = 1;
                } else if (touchStage == 1 && lastShotKind != 11 && lastShotKind != 12)
                    projectPoint(imagesize, ball.predictions[3][0], 0, ball.predictions[3][1]);
                else if (touchStage == 2 && hittingNet || netTouched && touchStage == 1)
                    projectPoint(imagesize, ball.predictions[0][0], 0, ball.predictions[0][1]);
                else if (!(ball.predictions[4][0] > 0))
                    projectPoint(imagesize, ball.predictions[1][0], 0, ball.predictions[1][1]);
                else
                    projectPoint(imagesize, ball.predictions[2][0], 0, ball.predictions[2][1]);
                offsetByCamera(imagesize);
                // With ghostTrailActive and ghostTimer 0, three markers ghostSpacing apart are drawn.
                // ghostPattern 0, 1 or 2 puts the projected point at the top, middle or bottom
                // of the column. With ghostSpacing 10 and option 1, for example, the markers sit at
                // y-10, y and y+10.
                if (ghostTrailActive && ghostTimer == 0)
                    if (ghostPattern == 0) {
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1], 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] + ghostSpacing, 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] + (ghostSpacing << 1), 0);
                    } else if (ghostPattern == 1) {
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] - ghostSpacing, 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1], 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] + ghostSpacing, 0);
                    } else {
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] - (ghostSpacing << 1), 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] - ghostSpacing, 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1], 0);
                    }
                else if (ballType != 5)
                    ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1], 0);
                else
                    ballSprites.advanceAnimation(graphics, imagesize[0], imagesize[1]);
            }
            if (subState == 0 && servingSide == 0 && serveState == 3 && sideServers[servingSide] == 0) {
                projectPoint(imagesize, serveAimX, 0, serveAimZ);
                offsetByCamera(imagesize);
                // Inside the zone of serveAimZ 2304 to 10880 and |serveAimX| 8036 to 19072 the marker uses
                // palette 1. The same test below switches back to palette 0, so later ballSprites
                // draws keep their colours.
                if (serveAimZ <= Ball.COURT_FAR_Z && serveAimZ >= Ball.COURT_NEAR_Z && Math.abs(serveAimX) <= Ball.COURT_X && Math.abs(serveAimX) >= 8036)
                    ballSprites.setPalette(1);
                // Frames 5 to 8 cycle with frameCounter.
                ballSprites.drawSprite(graphics, 5 + frameCounter % 4, imagesize[0], imagesize[1], 0);
                if (serveAimZ <= Ball.COURT_FAR_Z && serveAimZ >= Ball.COURT_NEAR_Z && Math.abs(serveAimX) <= Ball.COURT_X && Math.abs(serveAimX) >= 8036)
                    ballSprites.setPalette(0);
            }
            scoreboardSprite.drawSprite(graphics, 0, 120, 0, 0);
            // Each side shows one mark for a setsWon value of 1 and two for 2 or more.
            if (setsWon[0] > 0) {
                scoreboardSprite.drawSprite(graphics, 2, 104, 18, 0);
                if (setsWon[0] > 1)
                    scoreboardSprite.drawSprite(graphics, 2, 111, 18, 0);
            }
            if (setsWon[1] > 0) {
                scoreboardSprite.drawSprite(graphics, 2, 134, 18, 0);
                if (setsWon[1] > 1)
                    scoreboardSprite.drawSprite(graphics, 2, 127, 18, 0);
            }
            if (screenId == 2) {
                // On screen 2, the score of the side named by servingSide is shown one lower
                // unless scoreLanded is set.
                scoreDigitsSprite.drawFrame(graphics, setScores[0] - (servingSide == 0 && !scoreLanded ? 1 : 0), 102, 2, 0);
                scoreDigitsSprite.drawFrame(graphics, setScores[1] - (servingSide == 1 && !scoreLanded ? 1 : 0), 124, 2, 0);
            } else {
                // Scores 0 and 6 are drawn 2 px further left on the left side and 1 px on the
                // right side than other scores.
                if (setScores[0] == 0 || setScores[0] == 6)
                    scoreDigitsSprite.drawFrame(graphics, setScores[0], 102, 2, 0);
                else
                    scoreDigitsSprite.drawFrame(graphics, setScores[0], 104, 2, 0);
                if (setScores[1] == 0 || setScores[1] == 6)
                    scoreDigitsSprite.drawFrame(graphics, setScores[1], 124, 2, 0);
                else
                    scoreDigitsSprite.drawFrame(graphics, setScores[1], 125, 2, 0);
            }
            int j = 0;
            textRenderer.setPalette(4);
            if (units[activePlayers[0]].energy < 100) {
                graphics.setColor(13369446);
                textRenderer.setPalette(4);
            } else {
                graphics.setColor(16711680);
                textRenderer.setPalette(4);
            }
            // Bars are 46 px at energy 100 and 23 px at energy 50. Integer division rounds down,
            // so energy 2 gives 0 px.
            int barWidth = (46 * units[activePlayers[0]].energy) / 100;
            graphics.fillRect(3, 13, barWidth, 3);
            // The human name is cut to its first 6 characters. Other units use their table name
            // from index 30.
            if (activePlayers[0] == 0 && !firstRun) {
                textRenderer.drawText(graphics, playerName.length() < 6 ? playerName : playerName.substring(0, 6), 26, 10, 3);
            } else {
                textRenderer.drawText(graphics, stringTable[0][30 + units[activePlayers[0]].characterIndex], 26, 10, 3);
            }
            if (units[activePlayers[0]].energy == 100)
                scoreboardSprite.drawSprite(graphics, 3, 26, 17, 0);
            if (units[activePlayers[1]].energy < 100) {
                graphics.setColor(13369446);
                textRenderer.setPalette(4);
            } else {
                graphics.setColor(16711680);
                textRenderer.setPalette(4);
            }
            barWidth = (46 * units[activePlayers[1]].energy) / 100;
            graphics.fillRect(52, 13, barWidth, 3);
            textRenderer.drawText(graphics, stringTable[0][30 + units[activePlayers[1]].characterIndex], 76, 10, 3);
            if (units[activePlayers[1]].energy == 100)
                scoreboardSprite.drawSprite(graphics, 3, 75, 17, 0);
            if (units[activePlayers[2]].energy < 100) {
                graphics.setColor(13369446);
                textRenderer.setPalette(4);
            } else {
                graphics.setColor(16711680);
                textRenderer.setPalette(4);
            }
            barWidth = (46 * units[activePlayers[2]].energy) / 100;
            graphics.fillRect(142, 13, barWidth, 3);
            textRenderer.drawText(graphics, stringTable[0][30 + units[activePlayers[2]].characterIndex], 170, 10, 3);
            if (units[activePlayers[2]].energy == 100)
                scoreboardSprite.drawSprite(graphics, 3, 165, 17, 0);
            if (units[activePlayers[3]].energy < 100) {
                graphics.setColor(13369446);
                textRenderer.setPalette(4);
            } else {
                graphics.setColor(16711680);
                textRenderer.setPalette(4);
            }
            barWidth = (46 * units[activePlayers[3]].energy) / 100;
            graphics.fillRect(191, 13, barWidth, 3);
            textRenderer.drawText(graphics, stringTable[0][30 + units[activePlayers[3]].characterIndex], 214, 10, 3);
            if (units[activePlayers[3]].energy == 100)
                scoreboardSprite.drawSprite(graphics, 3, 214, 17, 0);
            drawNetSide();
            // In mode 3, units 2 and 3 are hidden except in tutorialStep 4 or 5, or in tutorialStep 1
            // with cursorIndex 1. The minimap test further down repeats this condition and has to
            // stay in step with it.
            boolean showAll = !(mode == 3 && tutorialStep != 4 && tutorialStep != 5 && (tutorialStep != 1 || cursorIndex != 1));
            boolean writeLog = screenId == 11 && (subState == 1 || subState == 0);
            for (int l = 0; l < 4; l++) {
                if (l >= 2 && !showAll) {
                    continue;
                }
                Actor actor = units[l];
                // superState 15 to 18 map to shadow frames from 1 onward, 12 per state: superState
                // 16 with subState 3 gives frame 16. Any other superState uses frame 0. The log
                // writer uses the same formula.
                int frame = actor.animation < 15 || actor.animation > 18 ? 0 : 1 + (actor.animation - 15) * 12 + actor.frame;
                shadowSprite.drawSprite(graphics, frame, actor.screenPos[0], actor.shadowY, actor.facing);
                if (cheatEnabled) {
                    graphics.setColor(0xff0000);
                    // The >>7 turns baseX and baseY into pixels. The box is centred on the unit
                    // and measures (2*baseX)>>7 by (2*baseY)>>7; baseX 1280 gives a width of 20
                    // px.
                    graphics.drawRect(actor.screenPos[0] - (baseX >> 7), actor.shadowY - (baseY >> 7), (baseX << 1) >> 7, (baseY << 1) >> 7);
                }
            }

            // A heading of 10240 or more selects shadow frame 58, otherwise 59. The log writer
            // uses the same rule.
            int shadowFrame = ball.y >= 10240 ? 58 : 59;
            shadowSprite.drawSprite(graphics, shadowFrame, ball.screenPos[0], ball.shadowYs[0], 0);

            if (ghostTrailActive) {
                // While ghostTrailActive and slot 6 is active, the ball gets two more shadows, at
                // shadowYs[1] and shadowYs[2].
                for (int slot = 0; slot < 2; slot++) {
                    if (actorSlots[6].animation >= 0) {
                        shadowSprite.drawSprite(graphics, shadowFrame, ball.screenPos[0], ball.shadowYs[slot + 1], 0);
                    }
                }
            }

            // insertion sort of the entities by depth
            int count = 0;
            // All eight slots are inserted whether or not they are active, so count always ends at
            // 8 and a logged frame always has exactly eight entries. Order is by descending
            // worldY, so larger worldY is drawn first and covered by smaller. On a tie the later
            // slot is placed before the earlier one and drawn first.
            for (int k1 = 0; k1 < 8; k1++) {
                Marker marker = actorSlots[k1];
                int insertAt = 0;
                for (; insertAt < count && drawOrder[insertAt].z > marker.z; insertAt++) ;
                for (int j2 = count; j2 > insertAt; j2--)
                    drawOrder[j2] = drawOrder[j2 - 1];

                drawOrder[insertAt] = marker;
                count++;
            }

            drawNetLayer(0);
            for (int i = 0; i < count; i++) {
                // Logging comes before the showAll skip below, so units hidden in this frame are
                // still recorded and appear in the replay. An inactive slot is stored as id -1,
                // and the offset still advances by 7.
                if (writeLog) {
                    // record the entity for later replay
                    Marker entry;
                    if ((entry = drawOrder[i]).animation >= 0) {
                        // Each logged entry takes 7 shorts: slot id, superState<<8 plus subState,
                        // x relative to offsetX, pos[1], flip<<8 plus palette, shadow frame,
                        // shadow y. Eight entries fill shorts 0 to 55, and shorts 56 and 57 hold
                        // the frame header. The replay in case 3 reads the same offsets, so writer
                        // and reader have to change together.
                        replayLog[logWriteIndex][logOffset] = (short) entry.index;
                        replayLog[logWriteIndex][logOffset + 1] = (short) ((entry.animation << 8) + entry.frame);
                        replayLog[logWriteIndex][logOffset + 2] = (short) (entry.screenPos[0] - offsetX);
                        replayLog[logWriteIndex][logOffset + 3] = (short) entry.screenPos[1];
                        replayLog[logWriteIndex][logOffset + 4] = (short) ((entry.facing << 8) + entry.palette);
                        // Slot 7 gets no shadow fields, and the replay ignores shorts 5 and 6 for
                        // slot 7, so whatever that row held before does not matter. Slots below 4
                        // use the same frame formula as the live shadow pass above; the others use
                        // the ball shadow rule.
                        if (entry.index != 7) {
                            if (entry.index < 4) {
                                replayLog[logWriteIndex][logOffset + 5] = (short) (entry.animation < 15 || entry.animation > 18 ? 0 : 1 + (entry.animation - 15) * 12 + entry.frame);
                                replayLog[logWriteIndex][logOffset + 6] = (short) units[entry.index].shadowY;
                            } else {
                                replayLog[logWriteIndex][logOffset + 5] = (short) (entry.y >= 10240 ? 58 : 59);
                                replayLog[logWriteIndex][logOffset + 6] = (short) ball.shadowYs[entry.index - 4];
                            }
                        }
                    } else
                        replayLog[logWriteIndex][logOffset] = -1;
                    logOffset += 7;
                }
                // Units 2 and 3 are skipped here when hidden, but their entries have already been
                // logged.
                if (drawOrder[i].index >= 2 && !showAll && drawOrder[i].index != 4)
                    continue;
                // Slot 4 is the ball. With farSide, cursor layer 1 goes under the ball, otherwise
                // over it. The log header records the same choice.
                if (drawOrder[i].index != 4)
                    drawOrder[i].draw(graphics);
                else if (!ball.farSide) {
                    ball.draw(graphics);
                    drawBallTrail(graphics);
                    drawNetLayer(1);
                } else {
                    drawNetLayer(1);
                    ball.draw(graphics);
                    drawBallTrail(graphics);
                }
            }

            drawNetLayer(2);
            if (writeLog) {
                // The offset is reset only after all eight entries, so the next logged frame
                // starts again at short 0.
                logOffset = 0;
                // This local shadows the static subState and leaves it unchanged. It only picks
                // the highlight slot stored in short 56: 4 by default, or 5 or 6 while ghostTrailActive
                // with slot 5 active, depending on ball.farSide and ghostPattern.
                int subState = 4;
                if (ghostTrailActive && actorSlots[5].animation >= 0) {
                    if (ball.farSide) {
                        if (ghostPattern != 2)
                            subState = 6;
                    } else {
                        if (ghostPattern != 0)
                            subState = 5;
                    }
                }
                // A high byte of 1 means ball.farSide, so the replay draws cursor layer 1 before
                // the highlighted part, as the live loop does for the ball. Short 57 keeps the
                // camera x of that frame.
                replayLog[logWriteIndex][56] = (short) (((ball.farSide ? 1 : 0) << 8) + subState);
                replayLog[logWriteIndex][57] = (short) offsetX;
                // The log is a ring of 70 rows. When the write index catches up with replayStart,
                // replayStart moves one row on, so it always names the oldest row the next write
                // will not overwrite. replayFrame, the row case 3 replays, is reset to it. After the
                // first 70 writes, for example, logWriteIndex is back at 0 and replayStart and
                // replayFrame become 1.
                if (++logWriteIndex >= 70)
                    logWriteIndex = 0;
                if (logWriteIndex == replayStart) {
                    if (++replayStart >= 70)
                        replayStart = 0;
                    replayFrame = replayStart;
                }
            }
            graphics.setColor(0);
            graphics.drawRect(96, 292, 48, 16);
            graphics.fillRect(120, 292, 1, 16);
            // Minimap inside the 48x16 box at (96,292). World x is divided by 6*128 and world y by
            // 4*128, centred on x 120 and counted upward from y 312. worldX 7680 and worldY 5120,
            // for example, land at (130, 302).
            minimapSprite.drawSprite(graphics, 2, 120 + (units[0].x / 6 >> 7), 312 - (units[0].z / 4 >> 7), 0);
            minimapSprite.drawSprite(graphics, 0, 120 + (units[1].x / 6 >> 7), 312 - (units[1].z / 4 >> 7), 0);
            // Same visibility rule as showAll above.
            if (mode != 3 || tutorialStep == 4 || tutorialStep == 5 || tutorialStep == 1 && cursorIndex == 1) {
                minimapSprite.drawSprite(graphics, 1, 120 + (units[2].x / 6 >> 7), 312 - (units[2].z / 4 >> 7), 0);
                minimapSprite.drawSprite(graphics, 1, 120 + (units[3].x / 6 >> 7), 312 - (units[3].z / 4 >> 7), 0);
            }
            if (subState == 1) {
                minimapSprite.drawSprite(graphics, 3, 120 + (ball.x / 6 >> 7), 312 - (ball.z / 4 >> 7), 0);
            }
            // Ball spot 3 is marked only while ballHigh is on, ballSide is 0 and no hitter is active.
            if (ballHigh && 0 == ballSide && activeHitter == -1)
                minimapSprite.drawSprite(graphics, 4, 120 + (ball.predictions[3][0] / 6 >> 7), 312 - (ball.predictions[3][1] / 4 >> 7), 0);
            if (subState == 0 && sideServers[servingSide] == 0) {
                if (serveState >= 3 && serveState <= 6)
                    minimapSprite.drawSprite(graphics, 4, 120 + (serveAimX / 6 >> 7), 312 - (serveAimZ / 4 >> 7), 0);
            }

            if (stripeFlashActive) {
                if (practiceResult == 0 && flashCycle * 3 + flashCycleTick < 10)
                    hudSprite.drawText(graphics, stringTable[0][68 + flashLabelIndex], 120, 160, 3);
            } else {
                if (subState == 0 && sideServers[servingSide] == 0) {
                    // The AI label sits 93 px above the owner: 27 px to its right on side 0 and 47
                    // px to its left on side 1.
                    int ownerX = units[sideServers[servingSide]].screenPos[0];
                    int fontY = units[sideServers[servingSide]].screenPos[1] - 93;
                    int fontX = servingSide == 0 ? ownerX + 27 : ownerX - 47;
                    switch (serveState) {
                        case 4:
                            textRenderer.setPalette(4);
                            textRenderer.drawText(graphics, stringTable[1][12], fontX, fontY + 40, 20);
                            serveMeterSprite.drawSprite(graphics, 1 + serveMeter - 1, fontX, fontY, 0);
                            // serveMeter picks both frames: frame serveMeter, then 12 + serveMeter*16/10 -
                            // 1. serveMeter 5 gives frames 5 and 19.
                            serveMeterSprite.drawSprite(graphics, 12 + (serveMeter << 4) / 10 - 1, fontX, fontY, 0);
                            break;
                        case 5:
                        case 6:
                        case 7:
                            if (perfectServe)
                                symbolFont.drawText(graphics, stringTable[1][14], 120, fontY - 20, 33);
                            textRenderer.setPalette(4);
                            textRenderer.drawText(graphics, stringTable[1][13], fontX, fontY + 40, 20);
                            serveMeterSprite.drawSprite(graphics, 1 + serveMeter - 1, fontX, fontY, 0);
                            serveMeterSprite.drawSprite(graphics, 11, fontX, fontY, 0);
                            if (serveTimer != 0)
                                serveMeterSprite.drawSprite(graphics, 12 + (serveTimer - 1), fontX, fontY, 0);
                            break;
                        default:
                            break;
                    }
                }
                // Shown while the sprite of action 12 is idle or messageStep is non-negative, and
                // never for action -1.
                if ((messageQueue[0] == 12 && !playerSprite.animationDone || messageStep >= 0) && messageQueue[0] != -1) {
                    drawMessageBand(graphics, 0);
                    if (messageQueue[0] == 12)
                        playerSprite.draw(graphics);
                    if (messageQueue[0] != 12) {
                        // The label slides right 25 px per messageStep: step 2 puts it at x 0 and
                        // step 4 at x 50. Action 8 is lifted 80 px.
                        int labelX = 25 * messageStep - 50;
                        hudSprite.drawText(graphics, stringTable[0][11 + messageQueue[0]], labelX, 160 - (messageQueue[0] != 8 ? 0 : 80), 3);
                    }
                }
                if (units[0].diveFinished && (units[0].lastShot == 3 || units[0].lastShot == 4 || units[0].lastShot == 8)) {
                    Math.abs(units[0].spin + 1);
                }
            }
            if (bannerVisible)
                symbolFont.drawText(graphics, stringTable[1][animCode], bannerX, 40, 3);
            if (subState == 2) {
                // messageStep is set to 3 only for this call and then put back, so the value seen
                // outside is unchanged.
                int savedCombo = messageStep;
                messageStep = 3;
                drawMessageBand(graphics, 95);
                messageStep = savedCombo;
                // Frame 11 sits between the two totals, which are laid out right to left from 240
                // - scoreSlideX - 15. The side named by servingSide shows one less while scoreLanded.
                digitFont.drawFrame(graphics, 11, (240 - scoreSlideX - 15) - 40, 80, 0);
                if (servingSide != 0 || !scoreLanded)
                    digitFont.drawFrame(graphics, servingSide != 0 ? shownScore0 : shownScore0 - 1, (240 - scoreSlideX - 15) - 80, 80, 0);
                if (servingSide != 1 || !scoreLanded)
                    digitFont.drawFrame(graphics, servingSide != 1 ? shownScore1 : shownScore1 - 1, 240 - scoreSlideX - 15, 80, 0);
                int digitX = (servingSide == 0 ? 80 : 160) - 15;
                // A shownScore0 of 10 shifts the side 0 digit 7 px left.
                if (shownScore0 == 10 && servingSide == 0)
                    digitX -= 7;
                digitFont.drawFrame(graphics, servingSide != 0 ? shownScore1 : shownScore0, digitX, droppingScoreY, 0);
            }
            if (mode == 3) {
                Graphics g = graphics;
                if (tutorialStep <= 1 || tutorialStep % 2 == 0)
                    buttonSprites.drawSprite(g, 0, 21, 298, 0);
                // Blinks every fourth frame for the 60 frames after stepStartTick. The >= 0 test
                // hides it while stepStartTick is ahead of frameCounter.
                if (tutorialStep == 8 && frameCounter % 4 == 0 && frameCounter - stepStartTick < 60 && frameCounter - stepStartTick >= 0)
                    buttonSprites.drawSprite(g, 5, 26, 13, 0);
                if (tutorialStep <= 1 || pendingMode != 0)
                    g.drawImage(tutorialPanelImage, 238, 308, 40);
                if (pendingMode == 0)
                    switch (tutorialStep) {
                        case 0:
                            textRenderer.setPalette(4);
                            textRenderer.drawText(g, stringTable[1][36], 58, 215, 20);
                            // Rows are 15 px apart from y 215. The highlight bar starts 5 px above
                            // each row and the arrow sits 9 px below it, so cursor row 0 has its
                            // arrow at y 254.
                            for (int row = 0; row < 2; row++) {
                                if (cursorIndex == row) {
                                    textRenderer.setPalette(1);
                                    g.setColor(0x77ee);
                                    g.fillRect(58, 215 + 15 * (row + 2) - 5, 175, 15);
                                } else
                                    textRenderer.setPalette(4);
                                // Row 0 shows string 45 and row 1 shows string 44.
                                textRenderer.drawText(g, stringTable[1][44 + (1 - row)], 150, 215 + 15 * (row + 2), 17);
                            }

                            arrowSprites.drawSprite(g, 0 + frameCounter % 4, 58, 215 + 15 * (cursorIndex + 2) + 7 + 2, 0);
                            break;
                        case 1:
                            textRenderer.setPalette(6);
                            textRenderer.drawText(g, stringTable[1][37], 58, 215, 20);
                            for (int row = 0; row < 5; row++) {
                                if (cursorIndex == row) {
                                    textRenderer.setPalette(1);
                                    g.setColor(0x77ee);
                                    g.fillRect(58, 215 + 15 * (row + 1) - 5, 175, 15);
                                } else
                                    textRenderer.setPalette(6);
                                textRenderer.drawText(g, stringTable[1][19 + row], 150, 215 + 15 * (row + 1), 17);
                                // Only the first four rows can carry the mark from partDone.
                                if (row < 4 && partDone[row]) {
                                    textRenderer.setPalette(4);
                                    textRenderer.drawText(g, stringTable[1][43], 232, 215 + 15 * (row + 1), 24);
                                }
                            }
                            arrowSprites.drawSprite(g, 0 + frameCounter % 4, 58, 215 + 15 * (cursorIndex + 1) + 7 + 2, 0);
                            break;
                    }
                else if (pendingMode == 1) {
                    textRenderer.setPalette(4);
                    if (!allPartsDone) {
                        textRenderer.drawText(g, stringTable[1][46], 58, 215, 20);
                    } else {
                        textRenderer.drawText(g, stringTable[1][47], 58, 215, 20);
                        for (int row = 0; row < 2; row++) {
                            if (cursorIndex == row) {
                                textRenderer.setPalette(1);
                                g.setColor(0x77ee);
                                g.fillRect(58, 215 + 15 * (row + 3) - 5, 175, 15);
                            } else
                                textRenderer.setPalette(6);
                            textRenderer.drawText(g, stringTable[0][107 + row], 150, 215 + 15 * (row + 3), 17);
                        }
                        arrowSprites.drawSprite(g, 0 + frameCounter % 4, 58, 215 + 15 * (cursorIndex + 3) + 7 + 2, 0);
                    }
                }
                if (tutorialStep > 1) {
                    if (tutorialStep % 2 == 0 && pendingMode == 0) {
                        drawPanel(g, 80, 29, 150, 36);
                        if ((frameCounter & 4) != 0) {
                            textRenderer.setPalette(4);
                            textRenderer.drawText(g, (stringTable[1][38]), 155, 49, 33);
                            textRenderer.drawText(g, (stringTable[1][39]), 155, 57, 3);
                        }
                    } else {
                        if (practiceResult == 1)
                            hudSprite.drawText(g, stringTable[1][41], 120, 160, 3);
                        else if (practiceResult == 2)
                            hudSprite.drawText(g, stringTable[1][42], 120, 160, 3);
                        else if ((frameCounter & 4) != 0 && frameCounter - stepStartTick < 20 && tutorialIntro && pendingMode == 0)
                            hudSprite.drawText(g, stringTable[1][40], 120, 160, 3);
                    }
                    // && binds tighter than ||. Even states always show the hint, odd states other
                    // than 5 show it after idleTicks exceeds 36, and state 5 after 50. Nothing
                    // shows while hintSuppressed is set.
                    if (!tutorialFrozen && (tutorialStep % 2 == 0 || tutorialStep % 2 == 1 && idleTicks > 36 &&
                            tutorialStep != 5 || tutorialStep == 5 && idleTicks > 50)) {
                        textRenderer.setPalette(4);
                        // Each pair of states shares three strings picked by animCode: tutorialStep 4
                        // or 5 with animCode 2 reads index 24 + 3 + 2 = 29.
                        textRenderer.drawWrappedText(stringTable[1][24 + ((tutorialStep - 2) >> 1) * 3 + animCode], textRenderer.wrapText(stringTable[1][24 + ((tutorialStep - 2) >> 1) * 3 + animCode], 220, 0), 120, 85, 0, -1, 3, false);
                    } else {
                        if (tutorialStep % 2 == 0 && tutorialStep > 1) {
                            textRenderer.setPalette(4);
                            // One fallback string per pair of states, counting from 48: tutorialStep
                            // 4 reads 49.
                            textRenderer.drawWrappedText(stringTable[1][48 + ((tutorialStep - 2) >> 1)], textRenderer.wrapText(stringTable[1][48 + ((tutorialStep - 2) >> 1)], 220, 0), 120, 85, 0, -1, 3, false);
                        }
                    }
                }
            }
        }
        if (inSkillsScreen) {
            // keyState bits 0x400 and 0x800 move the row, wrapping through 0 to 6. The 0x1000 and
            // 0x2000 tests read heldKeys, so values keep changing on every frame the key is held.
            if ((keyState & 0x400) != 0) {
                if (--selectedRow < 0)
                    selectedRow = 6;
            } else if ((keyState & 0x800) != 0) {
                if (++selectedRow > 6)
                    selectedRow = 0;
            } else if ((heldKeys & 0x1000) != 0) {
                switch (selectedRow) {
                    case 0:
                        // The character row steps only when the bit is also set in keyState, so
                        // holding the key does not spin through the characters.
                        if ((keyState & 0x1000) != 0)
                            selectedPlayer--;
                        if (selectedPlayer < 0)
                            selectedPlayer = 3;
                        break;
                    case 1:
                        units[selectedPlayer].strength -= 5;
                        break;
                    case 2:
                        units[selectedPlayer].timing -= 20;
                        // Timing changes are followed by applyStats; the other stats are not.
                        units[selectedPlayer].applyStats();
                        break;
                    case 3:
                        units[selectedPlayer].reach -= 3;
                        break;
                    case 4:
                        units[selectedPlayer].guard -= 3;
                        break;
                    case 5:
                        // lockPixels follows lockZone scaled by 35/128: lockZone 256 gives 70.
                        lockPixels = (35 * (lockZone -= 10)) >> 7;
                        break;
                    case 6:
                        // baseY is kept at half of baseX.
                        baseY = (baseX -= 10) >> 1;
                        break;
                    default:
                        break;
                }
            } else if ((heldKeys & 0x2000) != 0) {
                switch (selectedRow) {
                    case 0:
                        if ((keyState & 0x2000) != 0)
                            selectedPlayer++;
                        if (selectedPlayer > 3)
                            selectedPlayer = 0;
                        break;
                    case 1:
                        units[selectedPlayer].strength += 5;
                        break;
                    case 2:
                        units[selectedPlayer].timing += 20;
                        units[selectedPlayer].applyStats();
                        break;
                    case 3:
                        units[selectedPlayer].reach += 3;
                        break;
                    case 4:
                        units[selectedPlayer].guard += 3;
                        break;
                    case 5:
                        lockPixels = (35 * (lockZone += 10)) >> 7;
                        break;
                    case 6:
                        baseY = (baseX += 10) >> 1;
                        break;
                    default:
                        break;
                }
            }
            int skin = panelY + 5;
            graphics.setColor(0);
            graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            textRenderer.setPalette(0);
            textRenderer.drawText(graphics, ("SKILLS DEBUGGING"), 120, skin, 17);
            skin += lineHeight << 1;
            if (selectedRow == 0)
                textRenderer.setPalette(1);
            else

                textRenderer.setPalette(0);
            textRenderer.drawText(graphics, ("CHARACTER: ") + stringTable[0][30 + units[selectedPlayer].characterIndex], 120, skin, 17);
            for (int id = 0; id < 4; id++) {
                String val = "";
                switch (id) {
                    case 0:
                        val = String.valueOf(units[selectedPlayer].strength);
                        break;
                    case 1:
                        val = String.valueOf(units[selectedPlayer].timing);
                        break;
                    case 2:
                        val = String.valueOf(units[selectedPlayer].reach);
                        break;
                    case 3:
                        val = String.valueOf(units[selectedPlayer].guard);
                        break;
                    default:
                }
                skin += lineHeight;
                if (selectedRow == id + 1)
                    textRenderer.setPalette(1);
                else
                    textRenderer.setPalette(0);
                textRenderer.drawText(graphics, stringTable[0][59 + id] + ": " + val, 120, skin, 17);
            }
            skin += lineHeight;
            if (selectedRow == 5)
                textRenderer.setPalette(1);
            else
                textRenderer.setPalette(0);
            textRenderer.drawText(graphics, ("LOCK ZONE : ") + lockZone, 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 6)
                textRenderer.setPalette(1);
            else
                textRenderer.setPalette(0);
            textRenderer.drawText(graphics, ("PLAYER ZONE : ") + baseX, 120, skin, 17);
        } else if (debugFreeze) {
            if ((keyState & 0x400) != 0) {
                if (--selectedRow < 0) {
                    selectedRow = 11;
                }
            } else if ((keyState & 0x800) != 0) {
                if (++selectedRow > 11) {
                    selectedRow = 0;
                }
            } else if ((heldKeys & 0x3000) != 0) {
                // If both direction keys are held, 0x1000 wins and the value goes down.
                int dir = (heldKeys & 0x1000) != 0 ? -1 : 1;
                switch (selectedRow) {
                    case 0:
                        if ((keyState & 0x3000) != 0) {
                            if ((selectedPlayer += dir) < 0) {
                                selectedPlayer = 3;
                            }
                            if (selectedPlayer > 3) {
                                selectedPlayer = 0;
                            }
                        }
                        break;
                    case 1:
                        units[selectedPlayer].spikeCols[0] += dir;
                        // These tuning values wrap around the range 0 to 100 instead of stopping
                        // at its ends.
                        if (units[selectedPlayer].spikeCols[0] < 0) {
                            units[selectedPlayer].spikeCols[0] = 100;
                        }
                        if (units[selectedPlayer].spikeCols[0] > 100) {
                            units[selectedPlayer].spikeCols[0] = 0;
                        }
                        break;
                    case 2:
                        units[selectedPlayer].spikeCols[1] += dir;
                        if (units[selectedPlayer].spikeCols[1] < 0) {
                            units[selectedPlayer].spikeCols[1] = 100;
                        }
                        if (units[selectedPlayer].spikeCols[1] > 100) {
                            units[selectedPlayer].spikeCols[1] = 0;
                        }
                        break;
                    case 3:
                        units[selectedPlayer].accuracy += dir;
                        if (units[selectedPlayer].accuracy < 0) {
                            units[selectedPlayer].accuracy = 100;
                        }
                        if (units[selectedPlayer].accuracy > 100) {
                            units[selectedPlayer].accuracy = 0;
                        }
                        break;
                    case 4:
                        units[selectedPlayer].blockChances[0] += dir;
                        if (units[selectedPlayer].blockChances[0] < 0) {
                            units[selectedPlayer].blockChances[0] = 100;
                        }
                        if (units[selectedPlayer].blockChances[0] > 100) {
                            units[selectedPlayer].blockChances[0] = 0;
                        }
                        break;
                    case 5:
                        units[selectedPlayer].blockChances[1] += dir;
                        if (units[selectedPlayer].blockChances[1] < 0) {
                            units[selectedPlayer].blockChances[1] = 100;
                        }
                        if (units[selectedPlayer].blockChances[1] > 100) {
                            units[selectedPlayer].blockChances[1] = 0;
                        }
                        break;
                    case 6:
                        units[selectedPlayer].blockChances[2] += dir;
                        if (units[selectedPlayer].blockChances[2] < 0) {
                            units[selectedPlayer].blockChances[2] = 100;
                        }
                        if (units[selectedPlayer].blockChances[2] > 100) {
                            units[selectedPlayer].blockChances[2] = 0;
                        }
                        break;
                    case 7:
                        units[selectedPlayer].aimRollChances[0] += dir;
                        if (units[selectedPlayer].aimRollChances[0] < 0) {
                            units[selectedPlayer].aimRollChances[0] = 100;
                        }
                        if (units[selectedPlayer].aimRollChances[0] > 100) {
                            units[selectedPlayer].aimRollChances[0] = 0;
                        }
                        break;
                    case 8:
                        units[selectedPlayer].aimRollChances[1] += dir;
                        if (units[selectedPlayer].aimRollChances[1] < 0) {
                            units[selectedPlayer].aimRollChances[1] = 100;
                        }
                        if (units[selectedPlayer].aimRollChances[1] > 100) {
                            units[selectedPlayer].aimRollChances[1] = 0;
                        }
                        break;
                    case 9:
                        units[selectedPlayer].aimRollChances[2] += dir;
                        if (units[selectedPlayer].aimRollChances[2] < 0) {
                            units[selectedPlayer].aimRollChances[2] = 100;
                        }
                        if (units[selectedPlayer].aimRollChances[2] > 100) {
                            units[selectedPlayer].aimRollChances[2] = 0;
                        }
                        break;
                    case 10:
                        units[selectedPlayer].aimRollChances[3] += dir;
                        if (units[selectedPlayer].aimRollChances[3] < 0) {
                            units[selectedPlayer].aimRollChances[3] = 100;
                        }
                        if (units[selectedPlayer].aimRollChances[3] > 100) {
                            units[selectedPlayer].aimRollChances[3] = 0;
                        }
                        break;
                    case 11:
                        // Unlike the rows above, spikeTimerLimit is clamped to 1 to 8. It is the
                        // distance bound for the target markers.
                        if ((spikeTimerLimit += dir) < 1) {
                            spikeTimerLimit = 1;
                        }
                        if (spikeTimerLimit > 8) {
                            spikeTimerLimit = 8;
                        }
                        break;
                }
            }
            int skin = panelY + 5;
            graphics.setColor(0);
            // The AI panel is 40 px wider and 60 px taller than the skills panel, to fit twelve
            // rows.
            graphics.fillRect(panelX - 20, panelY, panelWidth + 40, panelHeight + 60);
            textRenderer.setPalette(0);
            textRenderer.drawText(graphics, ("AI DEBUGGING"), 120, skin, 17);
            skin += lineHeight << 1;
            if (selectedRow == 0) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("CHARACTER: ") + stringTable[0][30 + units[selectedPlayer].characterIndex], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 1) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("SPIKE COL 0: ") + units[selectedPlayer].spikeCols[0], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 2) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("SPIKE COL 1: ") + units[selectedPlayer].spikeCols[1], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 3) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("ACCURACY: ") + units[selectedPlayer].accuracy, 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 4) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("BLOCK GOOD: ") + units[selectedPlayer].blockChances[0], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 5) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("BLOCK BEFORE: ") + units[selectedPlayer].blockChances[1], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 6) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("BLOCK AFTER: ") + units[selectedPlayer].blockChances[2], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 7) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("ROLL OTHERS BLOCK: ") + units[selectedPlayer].aimRollChances[0], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 8) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("ROLL FREE COL 0: ") + units[selectedPlayer].aimRollChances[1], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 9) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("ROLL FREE COL 0-1: ") + units[selectedPlayer].aimRollChances[2], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 10) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("ROLL DEFAULT: ") + units[selectedPlayer].aimRollChances[3], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 11) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("PREDICTED FRAME: ") + spikeTimerLimit, 120, skin, 17);
        }
        if (subState == 7 || subState == 8) {
            // The final score shows only for the first 32 ticks of animTimer. A setsWon[0] of
            // 2 selects string 54; any other value selects 55.
            if (subState == 8 && animTimer < 32) {
                digitFont.drawFrame(graphics, 11, 105, 40, 0);
                digitFont.drawFrame(graphics, setsWon[0], 65, 40, 0);
                digitFont.drawFrame(graphics, setsWon[1], 145, 40, 0);
                if (setsWon[0] == 2)
                    hudSprite.drawText(graphics, stringTable[1][54], 120, 160, 17);
                else
                    hudSprite.drawText(graphics, stringTable[1][55], 120, 160, 17);
            }
        }
        // The nested if is the whole body: mode 0 with firstRun and mode 1 get overlays, and other
        // modes draw nothing here.
        if (subState == 6)
            if (mode == 0 && firstRun) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 28);
                graphics.fillRect(0, 292, 240, 28);
                digitFont.drawFrame(graphics, 11, 105, 40, 0);
                digitFont.drawFrame(graphics, setsWon[0], 65, 40, 0);
                digitFont.drawFrame(graphics, setsWon[1], 145, 40, 0);
                hudSprite.drawText(graphics, stringTable[1][53], 120, 4, 17);
            } else if (mode == 1) {
                drawScanlines(0, 0, 240, 320);

                buttonSprites.drawSprite(graphics, 0, 21, 298, 0);
                drawScrollBar(graphics, 80, 190, 130, 60, 15);
                // rewardType 2 selects string 52; any other value selects 51.
                int artID = rewardType != 2 ? 51 : 52;
                textRenderer.setPalette(7);
                textRenderer.drawWrappedText(stringTable[1][artID], textRenderer.wrapText(stringTable[1][artID], 120, 0), 145, 220, 0, -1, 3, false);
            }
        // A positive tipTicks shows stringTable[1][tipStringIndex], wrapped to 220 px.
        if (tipTicks > 0) {
            textRenderer.setPalette(4);
            textRenderer.drawWrappedText(stringTable[1][tipStringIndex], textRenderer.wrapText(stringTable[1][tipStringIndex], 220, 0), 120, 270, 0, -1, 3, false);
        }
    }

    // Projects world coordinates (i, j, k) into screen space.
    public static void projectPoint(int point[], int i, int j, int k)
    {
        // Positions carry 7 fraction bits. The shrink factor out of 128 falls as k grows, and the
        // integer division runs before the multiply, so k below 204 gives no shrink. Example:
        // k=26112 gives 26112/204=128, then 128*62>>7=62, so i is scaled by 66/128. i times the
        // factor must fit in an int before the shifts.
        point[0] = (i * (128 - (k / 204 * 62 >> 7)) >> 7 >> 7) * 179 >> 7;
        // The sum is negated so a larger j+k moves up the screen, then scaled by 179/128. Example:
        // j+k=1280 gives -10, and -1790>>7 gives -14 because the shift rounds toward negative
        // infinity.
        point[1] = (-(j + k) >> 7) * 179 >> 7;
    }

    public static void offsetByCamera(int point[])
    {
        // Call this after projectPoint, because projectPoint overwrites both entries.
        point[0] += offsetX + 282;
        point[1] += 320;
    }

	private static synchronized void stopMusic()
	{
		try
		{
			// The three prefetched players are only stopped, never closed, so playMusic can start
			// them again. They are stopped only while a currentPlayer exists, and only those that
			// were made.
			if(currentPlayer != null)
			{
				currentPlayer.stop();
				if(titlePlayer != null)
					titlePlayer.stop();
				if(okPlayer != null)
					okPlayer.stop();
				if(errorPlayer != null)
					errorPlayer.stop();
				currentPlayer.close();
				currentPlayer = null;
			}
			currentSoundId = -1;
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer("entro a soundStop ")).append(exception).toString());
		}
	}

	private static synchronized void playLooped(int i, int j)
	{
		try
		{
			if(!musicOn || i < 0 || i >= 40 || soundData[i] == null)
				return;
			// Only a different id or a stopped loop restarts. The same id still playing is left
			// alone, even when j differs. loopSoundId holds the looping id and loopSoundLoops its loop count.
			if(i != loopSoundId || !isLoopPlaying())
			{
				stopLoop();
				stopMusic();
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(soundData[i]);
				// Ids 27 and up are played as WAV, lower ids as MIDI.
				if(i >= 27)
					loopPlayer = Manager.createPlayer(bytearrayinputstream, "audio/wav");
				else
					loopPlayer = Manager.createPlayer(bytearrayinputstream, "audio/midi");
				bytearrayinputstream.close();
				System.gc();
				loopPlayer.realize();
				loopPlayer.prefetch();
				loopPlayer.setLoopCount(j);
				loopPlayer.start();
				loopSoundId = i;
				loopSoundLoops = j;
				long l = System.currentTimeMillis();
			}
		}
		catch(Exception exception)
		{ }
	}

	private static boolean isLoopPlaying()
	{
		// 400 is Player.STARTED.
		if(loopPlayer != null && loopPlayer.getState() == 400)
			return true;
		return false;
	}

	private static void resumePendingSound()
	{
		// -1 means nothing is pending. The loop count goes back to 1 once the sound is replayed.
		if(pendingSound > -1)
		{
			playLooped(pendingSound, pendingLoops);
			pendingSound = -1;
			pendingLoops = 1;
		}
	}

	private static synchronized void stopLoop()
	{
		try
		{
			if(loopPlayer != null)
			{
				loopPlayer.stop();
				loopPlayer.close();
				loopPlayer = null;
			}
			loopSoundId = -1;
			loopSoundLoops = 1;
		}
		catch(Exception exception) { }
	}

	private static void loadSoundPlayers(String s, int i, int j, boolean flag)
	{
		if(soundsLoaded)
			return;
		currentSoundId = -1;
		loadDataFile(s, true);
		try
		{
			// Blocks already loaded are kept. Only empty slots are read.
			for(int k = 0; k < 40; k++)
				if(soundData[k] == null)
					soundData[k] = readBlock(k, null);

			// Sounds 30, 32 and 33 are prefetched here and must exist before playMusic asks for
			// them. A failure in these steps is swallowed and leaves later players unset.
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(soundData[30]);
			titlePlayer = Manager.createPlayer(bytearrayinputstream, "audio/wav");
			titlePlayer.prefetch();
			bytearrayinputstream.close();
			bytearrayinputstream = new ByteArrayInputStream(soundData[32]);
			okPlayer = Manager.createPlayer(bytearrayinputstream, "audio/wav");
			okPlayer.prefetch();
			bytearrayinputstream.close();
			bytearrayinputstream = new ByteArrayInputStream(soundData[33]);
			errorPlayer = Manager.createPlayer(bytearrayinputstream, "audio/wav");
			errorPlayer.prefetch();
			bytearrayinputstream.close();
		}
		catch(Exception exception)
		{ }
		// This runs even after an exception, so the data file is closed on both paths.
		closeDataFile();
	}

	static synchronized void playMusic(int i)
	{
		// Id 0 always goes to the looping player with one loop, even while another loop is
		// running.
		if(i == 0)
		{
			playLooped(i, 1);
			return;
		}
		try
		{
			if(!musicOn || i < 0 || i >= 40 || soundData[i] == null)
				return;
			// A running loop always wins. One-shot ids other than 0 are ignored until the loop
			// stops.
			if(isLoopPlaying())
				return;
			// Ids 30, 32 and 33 return before currentSoundId is set, so it stays -1 and every call
			// for them goes through stop and start again.
			if(i != currentSoundId || currentPlayer == null || currentPlayer.getState() != 400)
			{
				stopMusic();
				stopLoop();
				if(i == 30)
				{
					titlePlayer.start();
					return;
				}
				if(i == 32)
				{
					okPlayer.start();
					return;
				}
				if(i == 33)
				{
					errorPlayer.start();
					return;
				}
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(soundData[i]);
				if(i >= 27)
					currentPlayer = Manager.createPlayer(bytearrayinputstream, "audio/wav");
				else
					currentPlayer = Manager.createPlayer(bytearrayinputstream, "audio/midi");
				bytearrayinputstream.close();
				System.gc();
				currentPlayer.realize();
				currentPlayer.prefetch();
				currentPlayer.start();
				currentSoundId = i;
			}
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer("exc de play ")).append(exception).toString());
		}
	}

	private static void updateCursor()
	{
		// The lines below read the sizes that measureLines leaves in Sprite fields.
		textRenderer.measureLines(stringTable[3][itemIds[selectedIndex]]);
		menuArrowTargetX = 230 - Sprite.maxLineWidth - 20;
		menuArrowTargetY = 140 + rowHeight * selectedIndex + rowPadding;
		// Rows start at y=140, rowHeight apart. Example: rowHeight 20, index 2 and textHeight 16
		// give 140+40-8-3=169.
		backdropTargetY = 140 + rowHeight * selectedIndex - (Sprite.textHeight >> 1) - 3;
	}

	/**
	 * Re-arms the menu's entry slide on every visit to screen 8: the items start left of the screen
	 * as in the loader's step 10, and the slide targets follow the selected row again (leaving the
	 * menu sets menuArrowTargetX to 240).
	 */
	private static void resetMenuSlide()
	{
		if(itemX != null)
			for(int i = 0; i < itemX.length; i++)
				itemX[i] = -(i * 20 << 7);
		if(itemIds != null)
			updateCursor();
	}

	private static void paintMenu()
	{
        rowHeight = 20;
        rowPadding = 6;
        // The background and items are repainted only when needsRedraw is set. The arrow below is
        // drawn on every call.
        if(needsRedraw)
        {
            graphics.setClip(0, 0, 240, 320);
            backgroundLayer.drawSprite(graphics, 0, 0, 0, 0);
            if(backdropImage != null)
                graphics.drawImage(backdropImage, 0, (backdropY >> 7) - 2, 20);

            for(int i = 0; i < itemIds.length; i++)
            {
                if(selectedIndex == i)
                {
                    // While menuLeaving or menuActive is set, the selected row is clipped from menuArrowX
                    // leftward, and the full clip is restored after it.
                    if(menuLeaving|| menuActive)
                        graphics.setClip(menuArrowX >> 7, 0, 240, 320);
                    if(itemIds[i] != 8)
                    {
                        textRenderer.setPalette(4);
                        textRenderer.drawText(graphics, stringTable[3][itemIds[i]], itemX[i] >> 7, 140 + rowHeight * i, 10);
                    } else
                    {
                        textRenderer.setPalette(4);
                        textRenderer.drawTextBlock(stringTable[3][itemIds[i]], itemX[i] >> 7, 140 + rowHeight * i, 10);
                    }
                    if(menuLeaving || menuActive)
                        graphics.setClip(0, 0, 240, 320);
                } else
                {
                    if(itemIds[i] == 8)
                        textRenderer.setPalette(4);
                    else
                        textRenderer.setPalette(6);
                    textRenderer.drawTextBlock(stringTable[3][itemIds[i]], itemX[i] >> 7, 140 + rowHeight * i, 10);
                }
                // Item 5 gets an extra marker while albumEntryCount is zero or less.
                if(itemIds[i] == 5 && albumEntryCount <= 0)
                {
                    textRenderer.measureLines(stringTable[3][itemIds[i]]);
                    arrowSprites.drawSprite(graphics, 4, (itemX[i] >> 7) - Sprite.maxLineWidth - 10, 140 + rowHeight * i - 8, 0);
                }
            }

        }
        textRenderer.measureLines(stringTable[3][itemIds[selectedIndex]]);
        // The arrow frame cycles 0 to 3 with frameCounter.
        arrowSprites.drawSprite(graphics, 0 + frameCounter % 4, menuArrowX >> 7, menuArrowY >> 7, 0);
	}

	private static void paintHeader(Graphics g, int i, int j)
	{
        g.setColor(0xffaa57);
        g.fillRect(0, 0, 240, 8);
        g.setColor(0xff9e00);
        g.fillRect(0, 8, 240, 4);
        drawBorderBelow(40, 12, 200, 12, 0xff9e00, 2, false);
        graphics.fillRect(39, 12, 162, 1);
        g.setColor(0xff9e00);
        drawBorderAbove(0, 314, 60, 314, 0xff9e00, 1, false);
        drawBorderAbove(180, 314, 240, 314, 0xff9e00, 0, false);
        g.fillRect(0, 312, 240, 3);
        g.setColor(0xffaa57);
        g.fillRect(0, 315, 240, 5);
        textRenderer.setPalette(4);
        textRenderer.drawText(graphics, stringTable[i][j], 120, 10, 3);
	}

	private static void updateProfileInput()
	{
        if(((keyState & 0x10000) != 0 || lastKey == -8) && screenId == 17)
        {
            // A field whose first character is a space counts as empty.
            if(nameChars[0] == ' ' && cursorIndex == 0 || codeChars[0] == ' ' && cursorIndex == 1 || cursorIndex > 1)
            {
                lastChoice = 5;
                setLabels(100, 101);
                needsRedraw = true;
            } else
            {
                if(cursorIndex == 0)
                    typeFirstField(lastKey);
                else
                if(cursorIndex == 1)
                    typeSecondField(lastKey);
                // lastKey is cleared so the press is consumed once.
                lastKey = 0;
            }
        } else
        if(cursorIndex != 0 && cursorIndex != 1)
        {
            // On screen 17, indexes 0 and 1 are text fields and 2 to 6 are options. Screen 23 uses
            // only options 2 to 6.
            if((keyState & 0xc020) != 0 && (playerName != "" && codeField != "" && nameChars[0] != ' ' && codeChars[0] != ' ') && canConfirm)
            {
                boolean changed = false;
                if(screenId != 17)
                {
                    // Changing the team look raises progress once a stage (saved flag lookChangeRewarded).
                    if((lookTopStyle != draftTopStyle || lookTopColor != draftTopColor || lookMiddleStyle != draftMiddleStyle || lookMiddleColor != draftMiddleColor || lookBaseColor != draftBaseColor) && !lookChangeRewarded)
                    {
                        careerEnergy += 5;
                        if(careerEnergy > 100)
                            careerEnergy = 100;
                        lookChangeRewarded = true;
                        changed = true;
                    }
                    changeScreen(22);
                } else
                {
                    cursorIndex = 0;
                    playerName = playerName.trim();
                    codeField = codeField.trim();
                    subState = 1;
                    needsRedraw = true;
                }
                // The snapshot is refreshed on every confirm, so the next comparison is against
                // these values.
                lookTopStyle = draftTopStyle;
                lookTopColor = draftTopColor;
                lookMiddleStyle = draftMiddleStyle;
                lookMiddleColor = draftMiddleColor;
                lookBaseColor = draftBaseColor;
                // The state is saved only when progress actually changed.
                if(changed)
                    syncRecordStore(true);
            } else
            if((keyState & 0x404) != 0)
            {
                cursorIndex--;
                // Screen 17 wraps from 0 to 6, and screen 23 wraps from 2 to 6.
                if(cursorIndex < 0 && screenId == 17)
                    cursorIndex = 6;
                else
                if(cursorIndex < 2 && screenId == 23)
                    cursorIndex = 6;
                needsRedraw = true;
            } else
            if((keyState & 0x900) != 0)
            {
                cursorIndex++;
                if(cursorIndex > 6)
                    if(screenId == 17)
                        cursorIndex = 0;
                    else
                    if(screenId == 23)
                        cursorIndex = 2;
                needsRedraw = true;
            } else
            if((keyState & 0x1010) != 0 || (keyState & 0x2040) != 0)
            {
                switch(cursorIndex)
                {
                case 2:
                    if((keyState & 0x1010) != 0)
                    {
                        draftTopStyle--;
                        if(draftTopStyle < 0)
                            draftTopStyle = 5;
                    } else
                    if((keyState & 0x2040) != 0)
                    {
                        draftTopStyle++;
                        if(draftTopStyle > 5)
                            draftTopStyle = 0;
                    }
                    break;

                case 3:
                    if((keyState & 0x1010) != 0)
                    {
                        draftTopColor--;
                        if(draftTopColor < 0)
                            draftTopColor = 3;
                    } else
                    if((keyState & 0x2040) != 0)
                    {
                        draftTopColor++;
                        if(draftTopColor > 3)
                            draftTopColor = 0;
                    }
                    break;

                case 4:
                    if((keyState & 0x1010) != 0)
                    {
                        draftBaseColor--;
                        if(draftBaseColor < 0)
                            draftBaseColor = 2;
                    } else
                    if((keyState & 0x2040) != 0)
                    {
                        draftBaseColor++;
                        if(draftBaseColor > 2)
                            draftBaseColor = 0;
                    }
                    break;

                case 5:
                    if((keyState & 0x1010) != 0)
                    {
                        draftMiddleStyle--;
                        if(draftMiddleStyle < 0)
                            draftMiddleStyle = 5;
                    } else
                    if((keyState & 0x2040) != 0)
                    {
                        draftMiddleStyle++;
                        if(draftMiddleStyle > 5)
                            draftMiddleStyle = 0;
                    }
                    break;

                case 6:
                    if((keyState & 0x1010) != 0)
                    {
                        draftMiddleColor--;
                        if(draftMiddleColor < 0)
                            draftMiddleColor = 7;
                    } else
                    if((keyState & 0x2040) != 0)
                    {
                        draftMiddleColor++;
                        if(draftMiddleColor > 7)
                            draftMiddleColor = 0;
                    }
                    break;
                }
                needsRedraw = true;
            }
        } else
        {
            currentTime = System.currentTimeMillis();
            // After 1500 ms without a key, field 0 resets firstLastKey and field 1 shows the code
            // hint.
            if(currentTime - idleStartTime > 1500L && cursorIndex == 0)
            {
                nameCharCommitted = true;
                firstLastKey = 0;
            } else
            if(currentTime - idleStartTime > 1500L && cursorIndex == 1)
            {
                codeCharCommitted = true;
                secondLastKey = 0;
            }
            if((keyState & 0x3ff) != 0)
            {
                if(cursorIndex == 0)
                    typeFirstField(lastKey);
                else
                if(cursorIndex == 1)
                    typeSecondField(lastKey);
                needsRedraw = true;
            } else
            if((keyState & 0x800) != 0)
            {
                // Moving right from field 1 leads onto the options at index 2.
                cursorIndex++;
                needsRedraw = true;
            } else
            if((keyState & 0x400) != 0)
            {
                cursorIndex--;
                if(cursorIndex < 0)
                    cursorIndex = 6;
                needsRedraw = true;
            } else
            if((keyState & 0xc000) != 0 && (playerName != "" && codeField != "" && nameChars[0] != ' ' && codeChars[0] != ' ') && canConfirm)
            {
                cursorIndex = 0;
                subState = 1;
                playerName = playerName.trim();
                codeField = codeField.trim();
                needsRedraw = true;
            }
        }
        // canConfirm is recomputed here, after the keys are handled, so the confirm checks above
        // use the value from the previous call. Only draftTopStyle, draftMiddleStyle and draftMiddleColor are
        // checked, so those enable arrays need 6, 6 and 8 entries to cover the wrap ranges below.
        if(topStyleUnlocked[draftTopStyle] && middleStyleUnlocked[draftMiddleStyle] && middleColorUnlocked[draftMiddleColor])
            canConfirm = true;
        else
            canConfirm = false;
        if(screenId != 17 || lastChoice == 5)
        {
            // Without canConfirm, -1 replaces the left label.
            if(screenId == 23)
                if(canConfirm)
                    setLabels(96, 95);
                else
                    setLabels(-1, 95);
            return;
        }
        if(nameChars[0] == ' ' || codeChars[0] == ' ')
        {
            if(nameChars[0] != ' ' && codeChars[0] == ' ' && cursorIndex == 0 || nameChars[0] == ' ' && codeChars[0] != ' ' && cursorIndex == 1)
            {
                setLabels(-1, 102);
                return;
            } else
            {
                setLabels(-1, 101);
                return;
            }
        }
        if(nameChars[0] != ' ' && codeChars[0] != ' ' && (cursorIndex == 0 || cursorIndex == 1))
        {
            if(canConfirm)
            {
                setLabels(98, 102);
                return;
            } else
            {
                setLabels(-1, 102);
                return;
            }
        }
        if(nameChars[0] != ' ' && codeChars[0] != ' ' && (cursorIndex != 0 && cursorIndex != 1))
            if(canConfirm)
                setLabels(98, 101);
            else
                setLabels(-1, 101);
	}

	private static int backdropY;
	private static int backdropTargetY;
	private static int menuArrowTargetX;
	private static int menuArrowX;
	private static int menuArrowY;
	private static int menuArrowTargetY;
	private static int rowHeight;
	private static int rowPadding;
	private static Player titlePlayer;
	private static Player okPlayer;
	private static Player errorPlayer;
	private static Player loopPlayer;
	private static int itemX[];
	private static Player currentPlayer;
	private static int currentSoundId;
	private static boolean soundsLoaded;
    private static int itemIds[];

	private static Sprite readyButtonSprite;

	/**
	 * Paint the player selection screen
	 */
	private static void paintPlayerSelectScreen() {
		// This resets any clip left by earlier drawing, since every call below assumes the full
		// 240x320 screen.
		graphics.setClip(0, 0, 240, 320);
		fillGradientRect(graphics, 0, 0, 240, 320, 0xd462ff, 0xfe58d7, false);
		fillGradientRect(graphics, 10, 75, 220, 225, 0xfca94d, 0xffde99, true);
		drawBorderAbove(10, 75, 230, 75, borderColorTop, 2, true);
		// This section is drawn after the upper panel so it covers the panel's bottom 75 pixels;
		// swapping the two calls would hide it.
		fillGradientRect(graphics, 10, 225, 220, 75, 0xf660ab, 0xf887cb, true);
		drawBorderBelow(10, 300, 230, 300, borderBottom, 2, true);
		fillColorRect(0xfe58d7, 6, 33, 225, 31);
		graphics.setColor(0xffffff);
		graphics.drawRect(6, 33, 225, 30);

		// Faces sit in 28-pixel slots from x=8, so eight slots fill the 225-pixel strip. Frames 16
		// to 23 are the roster thumbnails; frames 0 to 7 and 8 to 15 are the larger faces drawn
		// below and on the team screen.
		for (int i = 0; i < 8; i++) {
			iconSprite.drawFrame(graphics, i + 16, 8 + i * 28, 35, 0);
			// On screen 17 the playerAvailable flags are ignored. The first four faces never show
			// a lock, and the last four show one until bonusActive or allUnlocked is set.
			if (screenId == 17) {
				if (i >= 4 && !bonusActive && !allUnlocked) {
					drawScanlines(8 + i * 28, 35, 25, 27);
					arrowSprites.drawFrame(graphics, 4, 8 + i * 28, 35, 0);
				}
			} else {
				if (!playerAvailable[i]) {
					drawScanlines(8 + i * 28, 35, 25, 27);
					arrowSprites.drawFrame(graphics, 4, 8 + i * 28, 35, 0);
				}
			}
		}

		graphics.setColor(0xffff00);
		// Two nested rectangles give a 2-pixel yellow outline, starting 2 pixels left of the face
		// so it frames the 25-wide slot.
		graphics.drawRect(6 + 28 * cursorIndex, 33, 29, 30);
		graphics.drawRect(7 + 28 * cursorIndex, 34, 27, 28);
		arrowSprites.drawFrame(graphics, 9, 85, 110, 0);
		fillGradientRect(graphics, 133, 75, 85, 99, 0xd462ff, 0xfe58d7, false);
		iconSprite.drawFrame(graphics, 0 + cursorIndex, 190, 174, 0);
		graphics.setColor(0xffffff);
		graphics.drawRect(132, 74, 87, 100);
		graphics.drawRect(131, 73, 89, 102);
		// Name strings start at index 30. The playerStats entries read below are offsets into
		// blocks starting at 38, 46 and 68.
		textRenderer.drawText(graphics, stringTable[0][30 + cursorIndex], 70, 150, 3);
		textRenderer.setPalette(6);
		textRenderer.drawText(graphics, stringTable[0][56] + ": ", 95, 170, 10);
		textRenderer.setPalette(7);
		textRenderer.drawText(graphics, "" + playerStats[cursorIndex][8], 95, 170, 6);
		textRenderer.setPalette(6);
		textRenderer.drawText(graphics, stringTable[0][55] + ": ", 95, 190, 10);
		textRenderer.setPalette(7);
		textRenderer.drawText(graphics, stringTable[0][38 + playerStats[cursorIndex][0]], 95, 190, 6);
		textRenderer.setPalette(6);
		textRenderer.drawText(graphics, stringTable[0][57] + ": ", 95, 210, 10);
		textRenderer.setPalette(7);
		textRenderer.drawText(graphics, stringTable[0][46 + playerStats[cursorIndex][7]], 95, 210, 6);
		textRenderer.setPalette(0);
		graphics.setColor(0xffffff);
		graphics.fillRect(10, 225, 220, 1);
		textRenderer.setPalette(4);
		textRenderer.setPalette(0);
		textRenderer.drawText(graphics, stringTable[0][59], 20, 240, 6);
		textRenderer.drawText(graphics, stringTable[0][60], 20, 255, 6);
		textRenderer.drawText(graphics, stringTable[0][61], 20, 270, 6);
		textRenderer.drawText(graphics, stringTable[0][62], 20, 285, 6);
		// Each bonus level adds 20 points to every bar. catchSlot adds its own share, scaled so
		// that 52 gives a further 20: level 1 with catchSlot 26 gives 20 + 520 / 52 = 30. A
		// catchSlot of -1 marks it unset and is skipped.
		int bonusPoints = careerDifficulty * 20;

		if (careerMatchIndex != -1)
			bonusPoints += careerMatchIndex * 20 / 52;

		for (int i = 0; i < 4; i++) {
			graphics.setColor(0xffffff);
			graphics.drawRect(95, 222 + (i + 1) * 14, 50, 5);
			// Each player owns four consecutive careerBaseStats entries, so the eight roster slots need
			// 32 of them. A total of 100 gives 100 * 49 / 100 = 49 pixels, the inside of the
			// 50-wide outline; a cap of 60 plus a 30 bonus gives 4410 / 100 = 44.
			fillColorRect(0x66ccff, 96, 223 + (i + 1) * 14, (careerBaseStats[(cursorIndex << 2) + i] + bonusPoints) * 49 / 100, 4);
		}

		textRenderer.drawText(graphics, stringTable[0][23], 186, 240, 3);
		textRenderer.drawText(graphics, stringTable[0][24], 186, 255, 3);
		textRenderer.setPalette(1);
		textRenderer.drawTextBlock(stringTable[0][68 + playerStats[cursorIndex][1]], 186, 276, 3);
		textRenderer.setPalette(6);

		// String 171 or 172 is shown depending on whether the player under the cursor is unlocked.
		if (playerAvailable[cursorIndex])
			textRenderer.drawText(graphics, stringTable[0][171], 120, 300, 3);
		else
			textRenderer.drawText(graphics, stringTable[0][172], 120, 300, 3);

		// Screen 17 always shows the side arrows; other screens show them only when there is more
		// than one tab. frameCounter / 2 % 2 moves each arrow one pixel outward on alternate pairs
		// of frames.
		if (screenId == 17) {
			paintHeader(graphics, 0, 26);
			arrowSprites.drawFrame(graphics, 10, 5 - frameCounter / 2 % 2, 48, 0);
			arrowSprites.drawFrame(graphics, 11, 234 + frameCounter / 2 % 2, 48, 0);
		} else {
			paintHeader(graphics, 0, 240);

			if (tabCount > 1) {
				arrowSprites.drawFrame(graphics, 10, 5 - frameCounter / 2 % 2, 48, 0);
				arrowSprites.drawFrame(graphics, 11, 234 + frameCounter / 2 % 2, 48, 0);
			}
		}
	}

	/**
	 * Paint the training screen.
	 */
	private static void paintTrainingScreen() {
		graphics.setClip(0, 0, 240, 320);
		fillGradientRect(graphics, 0, 0, 240, 320, 0xd462ff, 0xfe58d7, false);
		textRenderer.setPalette(4);

		if (screenId == 23) {
			paintHeader(graphics, 0, 150);
			fillGradientRect(graphics, 10, 25, 220, 274, 0xfca94d, 0xffde99, true);
			drawBorderAbove(10, 25, 230, 25, borderColorTop, 2, true);
			fillGradientRect(graphics, 10, 223, 220, 77, 0xf660ab, 0xf887cb, true);
			drawBorderBelow(10, 300, 230, 300, borderBottom, 2, true);
			graphics.setColor(0xffffff);
			graphics.fillRect(10, 223, 220, 1);
		} else {
			paintHeader(graphics, 0, 241);
			textRenderer.setPalette(0);
			textRenderer.drawText(graphics, stringTable[0][201], 120, 35, 3);
			textRenderer.setPalette(4);
			textRenderer.drawText(graphics, "" + pointsCap, 28, 50, 6);
			textRenderer.setPalette(0);
			textRenderer.drawText(graphics, stringTable[0][202], 45, 50, 6);
			textRenderer.setPalette(4);
			// The selected name reuses the row labels at indices 59 to 62.
			textRenderer.drawText(graphics, stringTable[0][59 + cursorIndex], 150, 50, 6);
			fillGradientRect(graphics, 10, 65, 220, 235, 0xfca94d, 0xffde99, true);
			drawBorderAbove(10, 65, 230, 65, borderColorTop, 2, true);
			drawBorderBelow(10, 300, 230, 300, borderBottom, 2, true);
			textRenderer.setPalette(0);
		}

		if (screenId == 23) {
			textRenderer.drawText(graphics, stringTable[0][146], 120, 30, 3);
			textRenderer.setPalette(6);

			// Progress splits into five bands of 20 with inclusive upper bounds: 0 to 20 shows
			// string 250, and 81 or more shows string 254.
			if (careerEnergy <= 20)
				textRenderer.drawText(graphics, stringTable[0][250], 120, 65, 3);
			else if (careerEnergy <= 40)
				textRenderer.drawText(graphics, stringTable[0][251], 120, 65, 3);
			else if (careerEnergy <= 60)
				textRenderer.drawText(graphics, stringTable[0][252], 120, 65, 3);
			else if (careerEnergy <= 80)
				textRenderer.drawText(graphics, stringTable[0][253], 120, 65, 3);
			else
				textRenderer.drawText(graphics, stringTable[0][254], 120, 65, 3);

			// The left cap switches frame once any progress exists.
			if (careerEnergy > 0)
				barSprite.drawFrame(graphics, 2, 24, 45, 0);
			else
				barSprite.drawFrame(graphics, 4, 36, 45, 1);

			// Fourteen 12-pixel track tiles cover x=36 to 204, the same 168 pixels that the fill
			// loop below scales to.
			for (int i = 36; i < 204; i += 12)
				barSprite.drawFrame(graphics, 5, i, 45, 0);

			// The bound is fixed point with 7 fraction bits. Because << binds looser than + and -,
			// the shifted term is (careerEnergy - 1) << 7. At 50 it is (49 << 7) / 98 = 64, and
			// 168 * 64 >> 7 = 84, so half of the 168-pixel track fills. At 100 the bound reaches
			// 36 + 169 = 205, and at 0 or 1 no pixel is drawn.
			for (int i = 36; i < 36 + (168 * ((98 - (100 - careerEnergy) + 1 << 7) / 98) >> 7); i++)
				barSprite.drawFrame(graphics, 3, i, 45, 0);

			// The right cap switches frame only when progress is exactly 100.
			if (100 - careerEnergy == 0)
				barSprite.drawFrame(graphics, 2, 216, 45, 1);
			else
				barSprite.drawFrame(graphics, 4, 204, 45, 0);
		}

		textRenderer.setPalette(4);
		textRenderer.drawText(graphics, stringTable[0][244], 120, 85, 3);

		for (int i = 0; i <= 3; i++) {
			textRenderer.setPalette(4);
			textRenderer.drawText(graphics, stringTable[0][i + 59], 15, 100 + i * 35, 6);
			textRenderer.setPalette(7);
			textRenderer.drawText(graphics, stringTable[0][i + 246], 120, 100 + i * 35 + 15, 3);
		}

		// Rows run dribble, agility, shot, defense from top to bottom, and the labels at indices
		// 59 to 62 and 246 to 249 are drawn in that order.
		int h_stat = strengthStat;
		int e_stat = timingStat;
		int r_stat = reachStat;
		int d_stat = guardStat;
		graphics.setColor(0xff);
		graphics.drawRect(101, 95, 60, 10);

		// The left cap uses frame 1 only when the stat is 0, and the right cap below uses frame 0
		// only at 100. The other three rows repeat this pattern.
		if (h_stat == 0)
			barSprite.drawFrame(graphics, 1, 95, 95, 0);
		else
			barSprite.drawFrame(graphics, 0, 95, 95, 0);

		fillColorRect(0x993399, 102, 96, 60, 9);
		// The fill width 60 * (stat - 1) / 99 maps 1..100 onto 0..60 pixels; 50 gives 2940 / 99 =
		// 29. A stat of 0 gives -60 / 99, which integer division truncates to 0, so the bar stays
		// empty.
		fillColorRect(0xff9900, 102, 96, 60 * (h_stat - 1) / 99, 9);

		if (h_stat == 100)
			barSprite.drawFrame(graphics, 0, 166, 95, 1);
		else
			barSprite.drawFrame(graphics, 1, 166, 95, 1);

		textRenderer.setPalette(7);
		textRenderer.drawText(graphics, "" + h_stat, 197, 100, 10);
		textRenderer.drawText(graphics, "/100", 197, 100, 6);
		graphics.setColor(0xff);
		graphics.drawRect(101, 130, 60, 10);

		if (e_stat == 0)
			barSprite.drawFrame(graphics, 1, 95, 130, 0);
		else
			barSprite.drawFrame(graphics, 0, 95, 130, 0);

		fillColorRect(0x993399, 102, 131, 60, 9);
		fillColorRect(0xff9900, 102, 131, 60 * (e_stat - 1) / 99, 9);

		if (e_stat == 100)
			barSprite.drawFrame(graphics, 0, 166, 130, 1);
		else
			barSprite.drawFrame(graphics, 1, 166, 130, 1);

		textRenderer.drawText(graphics, "" + e_stat, 197, 135, 10);
		textRenderer.drawText(graphics, "/100", 197, 135, 6);
		graphics.setColor(0xff);
		graphics.drawRect(101, 165, 60, 10);

		if (r_stat == 0)
			barSprite.drawFrame(graphics, 1, 95, 165, 0);
		else
			barSprite.drawFrame(graphics, 0, 95, 165, 0);

		fillColorRect(0x993399, 102, 166, 60, 9);
		fillColorRect(0xff9900, 102, 166, 60 * (r_stat - 1) / 99, 9);

		if (r_stat == 100)
			barSprite.drawFrame(graphics, 0, 166, 165, 1);
		else
			barSprite.drawFrame(graphics, 1, 166, 165, 1);

		textRenderer.drawText(graphics, "" + r_stat, 197, 170, 10);
		textRenderer.drawText(graphics, "/100", 197, 170, 6);
		graphics.setColor(0xff);
		graphics.drawRect(101, 200, 60, 10);

		if (d_stat == 0)
			barSprite.drawFrame(graphics, 1, 95, 200, 0);
		else
			barSprite.drawFrame(graphics, 0, 95, 200, 0);

		fillColorRect(0x993399, 102, 201, 60, 9);
		fillColorRect(0xff9900, 102, 201, 60 * (d_stat - 1) / 99, 9);

		if (d_stat == 100)
			barSprite.drawFrame(graphics, 0, 166, 200, 1);
		else
			barSprite.drawFrame(graphics, 1, 166, 200, 1);

		textRenderer.drawText(graphics, "" + d_stat, 197, 205, 10);
		textRenderer.drawText(graphics, "/100", 197, 205, 6);

		if (screenId == 23) {
			textRenderer.setPalette(4);

			for (int i = 0; i < 3; i++)
				textRenderer.drawText(graphics, stringTable[0][i + 256], 20, 243 + i * 20, 6);

			// On screen 23 cursorIndex selects one of the three setting rows, not a player. That
			// row is drawn in palette 1, with its arrows at y = 243 + cursorIndex * 20. Any other
			// value matches no case, so none of the three setting values is drawn.
			switch (cursorIndex) {
				case 0:
					textRenderer.setPalette(1);
					textRenderer.drawText(graphics, stringTable[0][260 + pendingHeadGear], 150, 244, 3);
					textRenderer.setPalette(0);
					textRenderer.drawText(graphics, stringTable[0][260 + pendingBodyGear], 150, 264, 3);
					textRenderer.drawText(graphics, stringTable[0][260 + pendingFeetGear], 150, 284, 3);

					// Each row's arrows depend on different flags: row 0 on gearOwned[0] or
					// gearOwned[3], row 1 on gearOwned[2], row 2 on gearOwned[1].
					if (gearOwned[0] || gearOwned[3]) {
						arrowSprites.drawFrame(graphics, 10, 90 - frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);
						arrowSprites.drawFrame(graphics, 11, 210 + frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);
					}

					break;
				case 1:
					textRenderer.setPalette(1);
					textRenderer.drawText(graphics, stringTable[0][260 + pendingBodyGear], 150, 264, 3);
					textRenderer.setPalette(0);
					textRenderer.drawText(graphics, stringTable[0][260 + pendingHeadGear], 150, 244, 3);
					textRenderer.drawText(graphics, stringTable[0][260 + pendingFeetGear], 150, 284, 3);

					if (gearOwned[2]) {
						arrowSprites.drawFrame(graphics, 10, 90 - frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);
						arrowSprites.drawFrame(graphics, 11, 210 + frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);

						break;
					} else
						break;

				case 2:
					textRenderer.setPalette(1);
					textRenderer.drawText(graphics, stringTable[0][260 + pendingFeetGear], 150, 284, 3);
					textRenderer.setPalette(0);
					textRenderer.drawText(graphics, stringTable[0][260 + pendingHeadGear], 150, 244, 3);
					textRenderer.drawText(graphics, stringTable[0][260 + pendingBodyGear], 150, 264, 3);

					if (gearOwned[1]) {
						arrowSprites.drawFrame(graphics, 10, 90 - frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);
						arrowSprites.drawFrame(graphics, 11, 210 + frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);
					}
			}
		}
	}

	/**
	 * Paint the team screen.
	 */
	private static void paintTeamScreen() {
		graphics.setClip(0, 0, 240, 320);
		fillGradientRect(graphics, 0, 0, 240, 320, 0xd462ff, 0xfe58d7, false);
		fillGradientRect(graphics, 90, 75, 140, 225, 0xfca94d, 0xffde99, false);
		drawBorderAbove(90, 75, 230, 75, borderColorTop, 1, true);
		drawBorderBelow(90, 300, 230, 300, borderBottom, 1, true);
		fillGradientRect(graphics, 10, 75, 80, 225, 0xf660ab, 0xf887cb, false);
		drawBorderAbove(10, 75, 90, 75, borderColorTop, 0, true);
		drawBorderBelow(10, 300, 90, 300, borderBottom, 0, true);
		graphics.setColor(0xffffff);
		graphics.fillRect(230, 75, 1, 225);
		graphics.fillRect(10, 75, 1, 225);
		textRenderer.setPalette(0);
		fillColorRect(0xfe58d7, 6, 33, 225, 31);
		graphics.setColor(0xffffff);
		graphics.drawRect(6, 33, 225, 30);

		for (int i = 0; i < 8; i++) {
			iconSprite.drawFrame(graphics, i + 16, 8 + i * 28, 35, 0);
			if (!playerAvailable[i]) {
				drawScanlines(8 + i * 28, 35, 25, 27);
				arrowSprites.drawFrame(graphics, 4, 8 + i * 28, 35, 0);
			}
		}

		graphics.setColor(0xffff00);
		graphics.drawRect(6 + 28 * cursorIndex, 33, 29, 30);
		graphics.drawRect(7 + 28 * cursorIndex, 34, 27, 28);
		textRenderer.drawText(graphics, stringTable[0][30 + cursorIndex], 161, 90, 3);
		textRenderer.setPalette(4);
		textRenderer.drawText(graphics, stringTable[0][173] + " - ", 180, 120, 10);
		textRenderer.drawText(graphics, stringTable[0][174] + " - ", 180, 140, 10);
		textRenderer.drawText(graphics, stringTable[0][175] + "   ", 180, 160, 10);
		textRenderer.drawText(graphics, stringTable[0][176], 160, 175, 6);
		textRenderer.drawText(graphics, stringTable[0][177], 160, 190, 6);
		textRenderer.drawText(graphics, stringTable[0][178], 160, 205, 6);
		textRenderer.setPalette(7);
		textRenderer.drawText(graphics, statTable[cursorIndex][0] + " " + stringTable[0][180], 180, 120, 6);
		textRenderer.drawText(graphics, statTable[cursorIndex][1] + " " + stringTable[0][181], 180, 140, 6);
		textRenderer.drawText(graphics, "" + statTable[cursorIndex][2], 200, 175, 6);
		textRenderer.drawText(graphics, "" + statTable[cursorIndex][3], 200, 190, 6);
		textRenderer.drawText(graphics, "" + statTable[cursorIndex][4], 200, 205, 6);
		graphics.setColor(0xffffff);
		graphics.fillRect(158, 175, -10, 110);
		graphics.fillRect(148, 175, -20, 15);
		graphics.fillRect(128, 190, -118, 1);
		graphics.fillRect(158, 190, -10, 0);
		graphics.fillRect(148, 190, -35, 40);
		graphics.fillRect(113, 230, -103, 1);
		graphics.fillRect(158, 205, -10, 0);
		graphics.fillRect(148, 205, -40, 51);
		graphics.fillRect(108, 256, -98, 1);
		textRenderer.setPalette(7);
		textRenderer.drawWrappedText(stringTable[0][182 + cursorIndex], textRenderer.wrapText(stringTable[0][182 + cursorIndex], 100, 0), 179, 255, 0, -1, 3, false);
		int offset = 0;

		// Player 7's face is drawn 2 pixels further left than the others.
		if (cursorIndex == 7)
			offset = 2;

		arrowSprites.drawFrame(graphics, 9, 61, 102, 0);
		iconSprite.drawFrame(graphics, 8 + cursorIndex, 70 - offset, 166, 0);
		paintHeader(graphics, 0, 240);

		if (tabCount > 1) {
			// Here % 4 gives a 4-pixel sweep that repeats every 8 frames, wider than on the
			// selection screen.
			arrowSprites.drawFrame(graphics, 10, 55 - frameCounter / 2 % 4, 10, 0);
			arrowSprites.drawFrame(graphics, 11, 184 + frameCounter / 2 % 4, 10, 0);
		}
	}
    private static boolean indicatorVisible;
    private static boolean altOptionEnabled;
    private static int velocityX;
    private static int velocityY;

    private static void drawHubScreen() {
        graphics.setClip(0, 0, 240, 320);
        fillGradientRect(graphics, 0, 0, 240, 320, 44783, 16710334, false);
        graphics.setColor(3188162);
        graphics.fillRect(8, 6, 223, 244);
        // Clipping at x 231 keeps the picture inside the panel's right edge (8 + 223).
        graphics.setClip(0, 0, 231, 320);
        buttonRenderer.drawSprite(graphics, levelIndex, 8, 6, 0);
        graphics.setClip(0, 0, 240, 320);
        if (altOptionEnabled) {
            arrowSprites.drawSprite(graphics, 14, 5 + levelLayout[levelIndex][4], 5 + levelLayout[levelIndex][5], 0);
        }
        if (albumNotice) {
            arrowSprites.drawSprite(graphics, 6, levelLayout[levelIndex][0], levelLayout[levelIndex][1], 0);
        }
        textRenderer.setPalette(4);
        textRenderer.drawText(graphics, stringTable[0][155], levelLayout[levelIndex][27], levelLayout[levelIndex][28], 6);
        textRenderer.drawText(graphics, stringTable[0][156], levelLayout[levelIndex][29], levelLayout[levelIndex][30], 6);
        textRenderer.drawText(graphics, stringTable[0][157], levelLayout[levelIndex][31], levelLayout[levelIndex][32], 6);
        graphics.setColor(0xffffff);
        graphics.drawRect(6, 4, 227, 247);
        graphics.drawRect(8, 6, 223, 243);
        // Each layout row holds an x, y pair per menu choice from index 10, e.g. choice 2 reads
        // indices 14 and 15.
        buttonSprites.drawSprite(graphics, 4, levelLayout[levelIndex][10 + (menuChoice << 1)], levelLayout[levelIndex][11 + (menuChoice << 1)], 1);
        int offset = 0;
        textRenderer.setPalette(7);
        if (animCode > 0) {
            // Draw Dialog
            drawScanlines(0, 0, 240, 320);
            graphics.setColor(16711166);
            graphics.fillRect(82, 127 * 2, 141, 53);
            offset = 29;
            drawScrollBar(graphics, dialogBoxX, dialogBoxY, boxWidth, boxHeight, 15);
            // Text
            textRenderer.drawWrappedText(stringTable[2][animCode], textRenderer.wrapText(stringTable[2][animCode], 135, 0), textX, textY, 0, -1, 3, false);
        } else {
            if (!submenuOpen) {
                if (menuChoice == 2 && altOptionEnabled) {
                    offset = 169;
                } else {
                    offset = 159 + menuChoice;
                }
            } else if (163 + roomPage == 167) {
                // entry 167 is skipped
                offset = 163 + roomPage + 1;
            } else {
                offset = 163 + roomPage;
            }
        }
        buttonSprites.drawSprite(graphics, 0, 48, 244, 0);
        textRenderer.drawWrappedText(stringTable[0][offset], textRenderer.wrapText(stringTable[0][offset], 135, 0), 152, 280, 0, -1, 3, false);

        if (submenuOpen) {
            if (levelIndex == 3) {
                buttonSprites.drawSprite(graphics, 2, levelLayout[levelIndex][18], levelLayout[levelIndex][19], 1);
            } else if (levelIndex == 2 || levelIndex == 4) {
                buttonSprites.drawSprite(graphics, 3, levelLayout[levelIndex][18], levelLayout[levelIndex][19], 0);
            } else {
                buttonSprites.drawSprite(graphics, 2, levelLayout[levelIndex][18], levelLayout[levelIndex][19], 0);
                graphics.setColor(9922252);
                graphics.fillRect(levelLayout[levelIndex][18], levelLayout[levelIndex][19] - 22, 70, 10);
            }

            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][150 + roomPage], levelLayout[levelIndex][22], levelLayout[levelIndex][23], 3);
            itemIcons.drawSprite(graphics, 0 + roomPage, levelLayout[levelIndex][20], levelLayout[levelIndex][21], 0);
            if (roomPage == 1 && albumNotice) {
                arrowSprites.drawSprite(graphics, 7, levelLayout[levelIndex][20], levelLayout[levelIndex][21], 0);
            }
            buttonSprites.drawSprite(graphics, 6, levelLayout[levelIndex][24], levelLayout[levelIndex][26], 1);
            buttonSprites.drawSprite(graphics, 6, levelLayout[levelIndex][25], levelLayout[levelIndex][26], 0);
        }
        if (indicatorVisible && !submenuOpen) {
            // Cycles frames 11 to 14, one per frame, at the bottom-right corner (226, 285).
            buttonSprites.drawSprite(graphics, 10 + 1 + (frameCounter % 4), 240 - 7 - 7, 320 - 30 - 5, 0);
        }
        if (cooldown > 0) {
            // black frame closing in towards the centre
            int sideWidth = (120 * cooldown / (20));
            int topHeight = (160 * cooldown / (20));
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, sideWidth, 320);
            graphics.fillRect(240 - sideWidth, 0, sideWidth, 320);
            // The top and bottom bars span only the gap between the side bars, 240 - 2 * sideWidth,
            // so no area is filled twice.
            graphics.fillRect(sideWidth, 0, 240 - (sideWidth << 1), topHeight);
            graphics.fillRect(sideWidth, 320 - topHeight, 240 - (sideWidth << 1), topHeight);
        }
    }

    /**
     * Shop screen: item category row, selected item and its price.
     */
    private static void drawShopScreen() {
        graphics.setClip(0, 0, 240, 320);
        fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
        paintHeader(graphics, 0, 156);
        textRenderer.setPalette(0);
        textRenderer.drawText(graphics, stringTable[0][299], 20, 35 - 5, 6);
        textRenderer.setPalette(1);
        textRenderer.drawText(graphics, "$ " + money, 240 - 20, 35 - 5, 10);

        fillGradientRect(graphics, 10, 45, 220, 50, 16558413, 16768665, true);
        drawBorderAbove(10, 45, 240 - 10, 45, borderColorTop, 2, true);
        drawBorderBelow(10, 45 + 50, 240 - 10, 45 + 50, borderBottom, 2, true);

        for (int i = 0; i < 4; i++) {
            itemIcons.drawSprite(graphics, i + 10, 25 + i * 51, 85, 0);
        }
        graphics.setColor(0xff0000);
        // The box x follows the icons' 51 px spacing from x 25.
        graphics.drawRect(25 + 51 * cursorIndex, 45 - 1, 37, 41);
        graphics.drawRect(25 + 51 * cursorIndex - 1, 45 - 2, 39, 43);
        fillGradientRect(graphics, 10, 45 + 70, 220, 180, 16558413, 16768665, true);
        drawBorderAbove(10, 45 + 70, 240 - 10, 45 + 70, borderColorTop, 2, true);
        drawBorderBelow(10, 295, 240 - 10, 295, borderBottom, 2, true);
        fillGradientRect(graphics, 50, 115 + 30, 240 - 100, 240 - 100, 16146603, 16287691, false);
        graphics.setColor(0x000000);
        graphics.drawRect(50 - 1, 115 + 29, 141, 141);

        int textIndex = 0;
        int iconIndex = 0;
        switch (cursorIndex) {
            case 0:
                textIndex = 114;
                if (subState != 0 && shopCursor >= 0) {
                    lookTopSprite.setPalette(0);
                    lookTopSprite.drawSprite(graphics, 0 + shopCursor, 75, 240, 0);
                    iconIndex = 122 + shopCursor;
                }
                break;
            case 1:
                textIndex = 118;
                if (subState != 0 && shopCursor >= 0) {
                    lookMiddleSprite.setPalette(shopCursor);
                    lookMiddleSprite.drawSprite(graphics, 0, 70, 170, 0);
                    iconIndex = 138 + shopCursor;
                }
                break;
            case 2:
                textIndex = 117;
                if (subState != 0 && shopCursor >= 0) {
                    lookMiddleSprite.setPalette(0);
                    lookMiddleSprite.drawSprite(graphics, 0 + shopCursor, 70, 170, 0);
                    iconIndex = 132 + shopCursor;
                }
                break;
            case 3:
                textIndex = 147;
                if (subState != 0 && shopCursor >= 0) {
                    itemIcons.drawSprite(graphics, 5 + shopCursor, 90, 185, 0);
                    iconIndex = 72 + shopCursor;
                }
                break;
        }
        textRenderer.setPalette(4);
        textRenderer.drawText(graphics, stringTable[0][textIndex], 120, 115 - 20, 3);
        // The item name and price appear only once an item is picked, i.e. subState is not 0 and
        // cursorIdx is not negative.
        if (subState != 0 && shopCursor >= 0) {
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][iconIndex], 120, 140 - 20, 3);
            int priceIndex = (cursorIndex == 3) ? 0 : 2;
            // Price columns for categories 0 to 2 start at item 2, so item 2 reads column 0. For
            // category 3, item 0 reads column 0.
            textRenderer.drawText(graphics, "$" + shopPrices[cursorIndex][shopCursor - priceIndex], 120, 150 - 20, 3);
        }
        switch (subState) {
            case 0:
                // The side arrows shift by one pixel every two frames, in opposite directions.
                arrowSprites.drawSprite(graphics, 11, 225 + (frameCounter / 2) % 2, 65, 0);
                arrowSprites.drawSprite(graphics, 10, 15 - (frameCounter / 2) % 2, 65, 0);
                textRenderer.setPalette(0);
                textRenderer.drawText(graphics, stringTable[0][291], 120, 215, 3);
                textRenderer.setPalette(6);
                textRenderer.drawWrappedText(stringTable[0][292], textRenderer.wrapText(stringTable[0][292], 200, 0), 120, 145 - 20, 0, -1, 3, false);
                break;
            case 1:
                if (shopCursor >= 0) {
                    arrowSprites.drawSprite(graphics, 8, 25 + frameCounter % 4, 205, 0);
                    arrowSprites.drawSprite(graphics, 8, 215 - frameCounter % 4, 205, 1);
                } else {
                    textRenderer.setPalette(0);
                    textRenderer.drawText(graphics, stringTable[0][293], 120, 215, 3);
                }
                break;
            case 2:
                fillGradientRect(graphics, 50 + 5, 115 + 30 + 5, 240 - 110, 240 - 110, 16146603, 16287691, false);
                textRenderer.setPalette(7);

                int priceIndex2 = (cursorIndex == 3) ? 0 : 2;
                // The buy prompt shows text 294 when the cash covers the price and 295 when it
                // does not. The price uses the same column offset as above.
                if (money >= shopPrices[cursorIndex][shopCursor - priceIndex2]) {
                    textRenderer.drawTextBlock(stringTable[0][294], 120, 215, 3);
                } else {
                    textRenderer.drawTextBlock(stringTable[0][295], 120, 215, 3);
                }
                break;
        }
    }

    /**
     * Picks the message text and its sender icon, filling in the "%b" and "%n" placeholders.
     */
    private static void buildMessageText() {
        if (careerMatchIndex < 0) {
            messageIcon = 7;
            messageText = stringTable[0][271];
        } else {
            // a different icon than the excluded one
            while ((messageIcon = randomRange(0, 7)) == partnerCharacter) {
            }
            // Slots 1 to 17 map to texts 272 to 288, and slot 18 wraps back to 272. Slot 0 gives
            // (-1) % 17 = -1 in Java, so it reads text 271, the same text a negative slot gets,
            // but with a random icon.
            int textIndex = 272 + (careerMatchIndex - 1) % 17;
            messageText = stringTable[0][textIndex];
            // Only the first "%b" is replaced and later copies stay in the text. The same holds
            // for "%n" below.
            int nameMarker = messageText.indexOf("%b");
            if (nameMarker != -1) {
                // + binds tighter than <<, so this reads stageTable[(careerStage + 1) * 2].
                // drawMapScreen uses the same entry to pick the one open location in mode 1.
                int nameIndex = 190 + stageTable[careerStage + 1 << 1];
                messageText = messageText.substring(0, nameMarker) + stringTable[0][nameIndex]
                        + messageText.substring(nameMarker + 2, messageText.length());
            }
        }
        // Runs for both branches, so the fixed text 271 can also carry the player name.
        int playerMarker = messageText.indexOf("%n");
        if (playerMarker != -1) {
            messageText = messageText.substring(0, playerMarker) + playerName.trim()
                    + messageText.substring(playerMarker + 2, messageText.length());
        }
    }

    private static void drawInfoDialog() {
        if (needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
            fillGradientRect(graphics, 10, 95, 240 - 20, 320 - 117, 0xffffff, 0xffffff, false);
            drawBorderBelow(10, 320 - 22, 240 - 10, 320 - 22, borderBottom, 2, false);
            fillGradientRect(graphics, 10, 10, 240 - 20, 90, 0x0, 0x0, false);
            drawBorderAbove(10, 10, 240 - 10, 10, borderColorTop, 2, false);
            buttonSprites.drawSprite(graphics, 7, 20, 35, 0);
            buttonSprites.drawSprite(graphics, 9, 240 - 70, 35, 0);
            buttonSprites.drawSprite(graphics, 10, 240 - 38, 35, 0);
            graphics.setColor(0xffffff);
            graphics.fillRect(10, 25, 240 - 21, 1);
            textRenderer.setPalette(0);
            textRenderer.drawText(graphics, stringTable[0][297] + "\n" + stringTable[0][298] + ": " + stringTable[0][30 + messageIcon], 68, 77, 6);
            graphics.drawRect(24, 61, 28, 29);
            iconSprite.drawSprite(graphics, 16 + messageIcon, 25, 62, 0);
            textRenderer.setPalette(7);
            textRenderer.drawWrappedText(messageText, textRenderer.wrapText(messageText, 200, 0), 20, 105, 0, -1, 20, true);
        }
        // Runs every frame, unlike the block above. Only the 20 x 14 icon box is cleared and
        // redrawn, with a one-pixel wobble every two frames.
        graphics.setClip(58, 33, 20, 14);
        graphics.setColor(0x0);
        graphics.fillRect(58, 33, 20, 14);
        buttonSprites.drawSprite(graphics, 8, 60 - (frameCounter / 2) % 2, 35 - (frameCounter / 2) % 2, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private static void updateOptionInput() {
        if ((keyState & 0xc020) != 0) {
            // Option 1 is always accepted. Option 2 is accepted only when albumEntryCount is at least
            // 1.
            if ((albumEntryCount >= 1 && cursorIndex == 2) || (cursorIndex == 1)) {
                lastChoice = cursorIndex;
                // Screen 36 stays on 36; every other screen goes to 23.
                changeScreen((screenId == 36) ? 36 : 23);
            }
        } else {
            if ((keyState & 0x1010) != 0) {
                cursorIndex--;
                if (cursorIndex < 1) {
                    // The cursor wraps between options 1 and 2; option 0 is never reached here.
                    cursorIndex = 2;
                }
                if (cursorIndex == 2 && albumEntryCount < 1) {
                    // The first label is -1 exactly when option 2 is selected but cannot be
                    // confirmed, matching the check above.
                    setLabels(-1, 100 + 1);
                } else {
                    setLabels(100, 100 + 1);
                }
                needsRedraw = true;
            } else if ((keyState & 0x2040) != 0) {
                cursorIndex = cursorIndex + 1;
                if (cursorIndex > 2) {
                    cursorIndex = 1;
                }
                if (cursorIndex == 2 && albumEntryCount < 1) {
                    setLabels(-1, 100 + 1);
                } else {
                    setLabels(100, 100 + 1);
                }
                needsRedraw = true;
            }
        }
    }

    private static void drawConfirmDialog() {
        if (needsRedraw) {
            fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
            fillGradientRect(graphics, 5, 35, 240 - 10, 60, 16146603, 16287691, true);
            drawBorderAbove(5, 35, 240 - 5, 35, borderColorTop, 2, true);
            fillGradientRect(graphics, 5, 95, 240 - 10, 200, 16558413, 16768665, true);
            drawBorderBelow(5, 320 - 25, 240 - 5, 320 - 25, borderBottom, 2, true);
            if (cursorIndex == 2) {
                arrowSprite.drawFrame(graphics, 0, 45 + 9, 35 + 10, 0);
            } else if (cursorIndex == 1) {
                arrowSprite.drawSprite(graphics, 0, 45 + 7, 35 + 20, 0);
            }
            buttonSprites.drawSprite(graphics, 0, 48, 244, 0);
            drawScrollBar(graphics, dialogBoxX, 120, boxWidth, boxHeight, 45);
            textRenderer.setPalette(6);
            // Shows text 268 for option 1, 269 for option 2 when albumEntryCount is at least 1, and 318
            // otherwise.
            textRenderer.drawWrappedText(stringTable[0][(cursorIndex == 1) ? 268 : (albumEntryCount >= 1) ? 269 : 318], textRenderer.wrapText(stringTable[0][(cursorIndex == 1) ? 268 : (albumEntryCount >= 1) ? 269 : 318], boxWidth, 0), dialogBoxX + boxWidth / 2, 120 + boxHeight / 2, 0, -1, 3, false);
            if (albumEntryCount < 1 && cursorIndex == 2) {
                arrowSprites.drawSprite(graphics, 4, iconX, iconY, 0);
            }
            graphics.setColor(0xffffff);
            graphics.drawRect(40, 40, 240 - 80, 50);
            paintHeader(graphics, 0, 151);
        }
        // only the two animated arrows are redrawn each frame
        graphics.setClip(15 + (frameCounter % 4) - 1, 55, 20, 30);
        // Repainting the header gradient inside the clip, with the same arguments as the full
        // redraw, erases the arrow's previous position before it is drawn at its new one.
        fillGradientRect(graphics, 5, 35, 240 - 10, 60, 16146603, 16287691, true);
        arrowSprites.drawSprite(graphics, 8, 15 + (frameCounter % 4), 55, 0);
        // This mirrors the left arrow: the clip ends one pixel right of the arrow's x and spans 20
        // px to its left.
        graphics.setClip(225 - (frameCounter % 4) - 20 + 1, 55, 20, 30);
        fillGradientRect(graphics, 5, 35, 240 - 10, 60, 16146603, 16287691, true);
        arrowSprites.drawSprite(graphics, 8, 225 - (frameCounter % 4), 55, 1);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Moves the cursor through the list, six entries per page, scrolling and wrapping around.
     */
    private static void updatePageInput() {
        if ((keyState & 0x1010) != 0) {
            cursorIndex--;
            // albumScroll is the first visible entry and cursorIndex the row on the six-row page.
            // The selected entry is therefore albumScroll + cursorIndex and must stay below
            // albumEntryCount.
            if (cursorIndex < 0 && albumScroll > 0) {
                albumScroll--;
                cursorIndex = 0;
            } else if (cursorIndex < 0 && albumScroll == 0) {
                if (albumEntryCount >= 6) {
                    cursorIndex = 5;
                } else {
                    cursorIndex = albumEntryCount - 1;
                }
                // Stepping up from the first entry wraps to the last one. With 10 entries this
                // gives row 5 on a page starting at 4 (entry 9); with 3 entries it gives row 2 on
                // page 0. With no entries the row becomes -1.
                albumScroll = (albumEntryCount - 1) - cursorIndex;
            }
            needsRedraw = true;
        } else if ((keyState & 0x2040) != 0) {
            cursorIndex = cursorIndex + 1;
            // Scrolls only while entries remain below the page, e.g. with 10 entries the page
            // start stops at 4.
            if (cursorIndex > 5 && albumScroll < albumEntryCount - 6) {
                albumScroll += 1;
                cursorIndex = 5;
            } else if (cursorIndex > albumEntryCount - 1) {
                cursorIndex = 0;
            } else if (albumScroll + cursorIndex >= albumEntryCount) {
                cursorIndex = 0;
                albumScroll = 0;
            }
            needsRedraw = true;
        }
    }

    private static void drawListScreen() {
        if (needsRedraw) {
            fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
            paintHeader(graphics, 0, 151);
            fillGradientRect(graphics, 5, 58, 240 - 10, 244, 16558413, 16768665, true);
            drawBorderBelow(5, 320 - 15 - 3, 240 - 5, 320 - 15 - 3, borderBottom, 2, true);
            graphics.setColor(0xffffff);
            graphics.drawRect(24, 60, 240 - 48 - 1, 320 - 60 - 16 - 1);
            if (albumEntryCount > 0) {
                // Guarded because with no entries cursorIndex can be -1.
                drawStagePanel(albumScroll + cursorIndex, 25, 61);
            }
        }
        fillGradientRect(graphics, 5, 24, 240 - 10, 34, 16146603, 16287691, true);
        drawBorderAbove(5, 24, 240 - 5, 24, borderColorTop, 2, true);
        if (albumEntryCount > 1) {
            arrowSprites.drawSprite(graphics, 10, 17 - (frameCounter / 2 % 4), 41, 0);
            arrowSprites.drawSprite(graphics, 11, 223 + (frameCounter / 2 % 4), 41, 0);
        }

        // Only the first six tabs are drawn, matching the six-row page, and tab i shows entry
        // albumScroll + i.
        for (int i = 0; i < albumEntryCount; i++) {
            if (i < 6) {
                if (cursorIndex == i) {
                    fillGradientRect(graphics, 25 + i * 33, 30, 25, 20, 0xffff00, 0xffff00, true);
                } else {
                    fillGradientRect(graphics, 25 + i * 33, 30, 25, 20, 0xffffff, 0xffffff, true);
                }
                drawBorderAbove(25 + i * 33, 30, 25 + 25 + i * 33, 30, borderColorTop, 2, true);
                drawBorderBelow(25 + i * 33, 30 + 20, 25 + 25 + i * 33, 30 + 20, borderBottom, 2, true);
                // Only states 0 to 2 have a cell image; other values leave the tab blank.
                if (albumEntries[albumScroll + i][8] < 3) {
                    graphics.drawImage(cellImages[albumEntries[albumScroll + i][8]], 25 + i * 33, 30, 0);
                }
            }
        }
    }

    /**
     * Starts moving the map marker towards the selected location (positions are in 1/128 pixels).
     */
    private static void startMapMarkerMove() {
        mapTargetX = mapLocations[mapCourtIndex][0] << 7;
        mapTargetY = mapLocations[mapCourtIndex][1] << 7;
        int dx = mapTargetX - mapMarkerX;
        // the map wraps horizontally: take the shorter way
        if (Math.abs(dx >> 7) > 250) {
            if (dx > 0) {
                // The map is 64000 units (500 px) wide and wraps. When the raw gap is over 250 px,
                // going the other way is shorter. E.g. target 480 px and camera 20 px: 460 px
                // becomes 61440 - 64000 - 2560 = -5120 units, i.e. 40 px to the left.
                dx = mapTargetX - 64000 - mapMarkerX;
            } else {
                dx = 64000 + mapTargetX - mapMarkerX;
            }
        }
        int dy = mapTargetY - mapMarkerY;
        // Each squared term is shifted down by 14 bits, so the root is taken of a length in whole
        // pixels squared. The target must differ from the camera, because distance is a divisor
        // below.
        int distance = integerSqrt((long) ((dx * dx >> 7 >> 7) + (dy * dy >> 7 >> 7)), 16);
        // Dividing 8 times the offset by the pixel distance gives a step of 8 px (1024 units) per
        // frame along the line, in any direction.
        velocityX = (dx << 3) / distance;
        velocityY = (dy << 3) / distance;
        // At 8 px per frame the move takes distance / 8 frames, so mapMoveEndFrame is the arrival frame
        // and actionDeadline falls 15 frames after it.
        actionDeadline = (mapMoveEndFrame = frameCounter + distance / 8) + 15;
        mapMarkerMoving = true;
    }

    private static void drawMapScreen() {
        graphics.setColor(220038);
        graphics.fillRect(0, 0, 240, 320);
        fillGradientRect(graphics, 0, 23, 240, 220, 220038, 109564, false);
        mapBackgroundSprite.drawSprite(graphics, 0, 120, 133, 0);
        boolean available;
        for (int i = 0; i < 3; i++) {
            // In mode 0 a location is open when its slot is active. In mode 1 only the location
            // chosen by stageTable is open, and the blocked marker is not drawn.
            available = ((mode == 0 && activeSlots[i]) || (mode == 1 && i == stageTable[(careerStage + 1) << 1]));
            if (available) {
                mapSprite.setPalette(0);
            } else {
                mapSprite.setPalette(1);
            }
            mapSprite.drawSprite(graphics, i + 2, mapLocations[i][0], mapLocations[i][1], 0);
            if (!available && mode != 1) {
                arrowSprites.drawSprite(graphics, 5, mapLocations[i][0], mapLocations[i][1], 0);
            }
        }
        if (velocityX < 0) {
            mapSprite.drawSprite(graphics, 0, mapMarkerX >> 7, mapMarkerY >> 7, 1);
        } else {
            mapSprite.drawSprite(graphics, 0, mapMarkerX >> 7, mapMarkerY >> 7, 0);
        }
        if (!mapMarkerMoving) {
            String title = stringTable[0][190 + mapCourtIndex];
            textRenderer.measureLines(title);
            // the title is drawn on a magenta buffer and then shown at double size
            if (mapTitleBuffer == null) {
                // The buffer is created once and reused. Its magenta fill clears the previous
                // title each time.
                mapTitleBuffer = Image.createImage((60), 20);
            }
            Image buffer = mapTitleBuffer;
            Graphics buffG = buffer.getGraphics();
            buffG.setColor(0xff00ff);
            // measureLines must run first, because the fill size and the pixel copy below read
            // Sprite.maxLineWidth and Sprite.textHeight for this title. The measured title must
            // fit the 60 x 20 buffer, since getRGB rejects a region outside the image.
            buffG.fillRect(0, 0, Sprite.maxLineWidth + 1, Sprite.textHeight + 2);
            textRenderer.setPalette(4);
            textRenderer.drawText(buffG, title, 0, 2, 20);
            int dx;
            int dy;
            switch (190 + mapCourtIndex) {
                case 190:
                    dx = 108;
                    dy = 265;
                    break;
                case 191:
                    dx = 125;
                    dy = 272;
                    break;
                case 192:
                    dx = 112;
                    dy = 262;
                    break;
                case 194:
                    dx = 115;
                    dy = 272;
                    break;
                // Title 193, and any index outside the listed cases, uses this position.
                default:
                    dx = 122;
                    dy = 272;
                    break;
            }
            int srcWidth = Sprite.maxLineWidth + 1;
            int srcHeight = Sprite.textHeight;
            // The title doubles in both directions. E.g. a line width of 40 and height of 12 give
            // a 41 x 12 source and an 82 x 24 result.
            int dstWidth = Sprite.maxLineWidth + 1 << 1;
            int dstHeight = Sprite.textHeight << 1;
            int[] srcPixels = new int[srcWidth * srcHeight];
            int[] dstPixels = new int[dstWidth * dstHeight];
            buffer.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
            scalePixels(srcWidth, srcHeight, srcPixels, dstWidth, dstHeight, dstPixels);
            // magenta background becomes transparent
            for (int k = 0; k < dstPixels.length; k++) {
                // getRGB returns the fill as opaque magenta 0xffff00ff. Replacing it with 0 gives
                // fully transparent pixels, because the RGB image is created with alpha processing
                // on.
                if (dstPixels[k] == 0xffff00ff) {
                    dstPixels[k] = 0;
                }
            }
            graphics.drawImage(Image.createRGBImage(dstPixels, dstWidth, dstHeight, true), dx, dy, 0);
            if (mode != 1) {
                if (!activeSlots[mapCourtIndex]) {
                    setLabels(-1, 100 + 1);
                    textRenderer.setPalette(4);
                    textRenderer.drawText(graphics, stringTable[0][92], 130, 310, 17);
                } else {
                    setLabels(100, 100 + 1);
                }
            }

        }
        buttonSprites.drawSprite(graphics, 0, 28, 264, 0);
        mapSprite.drawSprite(graphics, 1, 46, 0, 0);
        if (mode != 1) {
            arrowSprites.drawSprite(graphics, 8, 15 + (frameCounter / 2 % 4), 5, 0);
            arrowSprites.drawSprite(graphics, 8, 225 - (frameCounter / 2 % 4), 5, 1);
        }
    }

    private static int saveVersion;

    /**
     * Each counter in slotProgress hands out consecutive indices from its own range: 0 gives 1-5,
     * 2 gives 6-17, 6 gives 18-28, 1 gives 29-33, 7 gives 34-47, 3 gives 48-52, 5 gives 53-57, 4
     * gives 58-62 and 8 gives 63-80. preferA and careerEnergy choose which four ranges are tried
     * and in what order. The result is always between 1 and 80, never -1.
     */
    private static int pickNextMessageIndex(boolean preferA) {
        messageText = null;
        int idx = -1;
        if (preferA) {
            // The threshold of 50 equals the default set in resetAllState, so a fresh game takes
            // this order.
            if (careerEnergy >= 50) {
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
        } else if (careerEnergy >= 50) {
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
        // it is spent too, the four counters of the chosen side start over and that side's first
        // index is returned, counted in its range. Counters 7 and 8 are never reset here.
        if (idx < 0) {
            if (slotProgress[8] < 18) {
                idx = 63 + slotProgress[8];
                slotProgress[8]++;
            } else if (preferA) {
                idx = 1;
                slotProgress[0] = 1;
                slotProgress[2] = 0;
                slotProgress[6] = 0;
                slotProgress[1] = 0;
            } else {
                idx = 48;
                slotProgress[3] = 1;
                slotProgress[5] = 0;
                slotProgress[6] = 0;
                slotProgress[4] = 0;
            }
        }
        return idx;
    }

    // The bonus grows with every award and is scaled by half the progress value as a percentage.
    private static void addRoundBonus() {
        // With moneyAwardCount 2 the sum is 25 + 12*(0+1+2) = 61. At careerEnergy 50 it gains
        // 61*25/100 = 15 in integer math, so 76 is added to money.
        bonusValue = 25;
        for (int i = 0; i <= moneyAwardCount; i++) {
            bonusValue += i * 12;
        }
        bonusValue += bonusValue * (careerEnergy >> 1) / 100;
        money += bonusValue;
        moneyAwardCount++;
    }

    private static void drawStagePanel(int boardIndex, int panelX, int panelY) {
        int idx = 0;
        // When the entry's text index is negative, messageText is left as it was and that text is
        // drawn.
        if ((idx = albumEntries[boardIndex][7]) >= 0) {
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
        partDone[index] = true;
        for (int i = 0; i < 4; i++) {
            if (!partDone[i]) {
                return;
            }
        }
        // This is reached only when all four parts are held; cursorIndex is reset with it.
        allPartsDone = true;
        cursorIndex = 0;
    }

    private static void setInputLocked(boolean locked) {
        for (int i = 0; i < 4; i++) {
            ((Marker)units[i]).frozen = locked;
        }
        ((Marker)ball).frozen = locked;
        tutorialFrozen = locked;
    }

    private static void startNewGame() {
        tutorialStep = 10;
        if (firstRun) {
            mode = 0;
        } else {
            mode = 1;
        }
        initMatch();
        // Saving right after initMatch means the stored record already holds tutorialStep 10.
        syncRecordStore(true);
        clearKeys();
        tutorialPanelImage = null;
    }

    private static void setupTutorialStep() {
        int roundType = tutorialStep;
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
        tutorialIntro = true;
        stepStartTick = frameCounter;
        practiceResult = 0;
        frameDelay = 83;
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
            serveState = 0;
            aiRoll = 2;
            subState = 0;
            ballSide = 0;
            servingSide = 0;
            sideServers[0] = 0;
            touchStage = 0;
            designatedPlayer = -1;
            activeHitter = -1;
            lastShotKind = 0;
            ball.setPosition(-28160, 0, 0);
            ball.gravity = 206;
            ball.setVelocity(0, 0, 0);
            ball.setSpin(0, 0);
            ball.predictions[4][0] = 0;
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
            serveState = 0;
            aiRoll = 2;
            subState = 0;
            ballSide = 0;
            servingSide = 1;
            sideServers[1] = 2;
            touchStage = -1;
            designatedPlayer = -1;
            activeHitter = -1;
            lastShotKind = 0;
            ball.setPosition(28160, 0, 0);
            ball.gravity = 206;
            ball.setVelocity(0, 0, 0);
            ball.setSpin(0, 0);
            ball.predictions[4][0] = 0;
            units[0].place(
                -(15692 + (tutorialStep == 5 ? 1500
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
            touchStage = 1;
            designatedPlayer = 1;
            activeHitter = -1;
            lastShotKind = 1;
            lastHitter = 0;
            ball.gravity = 206;
            ball.setPosition(-9826, 6482, 4455);
            ball.setVelocity(232, 1526, 276);
            ball.airborne = false;
            ball.setSpin(0, 0);
            lastBoundary = courtHeights[2];
            units[0].place(-9000, 3800, 0, 0, 2);
            // From the menu this case is reached only with cursorIndex 2, so the unit always moves
            // there in that path.
            if (tutorialStep == 6 || (tutorialStep == 1 && cursorIndex > 0)) {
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
            touchStage = 0;
            designatedPlayer = 0;
            activeHitter = -1;
            lastShotKind = 6;
            lastHitter = 2;
            ball.gravity = 206;
            ball.setPosition(6000, 14000, 8000);
            ball.setVelocity(-1500, 500, 100);
            ball.setSpin(0, 0);
            lastBoundary = courtHeights[2];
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
        // name, 17-26 the code, 27-30 money and 31-49 counters and flags. 50-54 are packed
        // flags, 65-73 round state, 74-82 slotProgress, and 83-892 the 81x10 albumEntries (83 + 810 =
        // 893). Bytes 6, 55-64 and 71 are always written as zero. The loader in syncRecordStore
        // reads the same offsets, so both must change together.
        byte[] data = new byte[893];
        data[0] = (byte)((vibrationOn) ? 1 : 0);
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
        data[32] = (byte)careerEnergy;
        data[33] = (byte)((energyRestored) ? 1 : 0);
        data[34] = (byte)((secondSavedFlag) ? 1 : 0);
        data[35] = (byte)((lookChangeRewarded) ? 1 : 0);
        data[36] = (byte)((albumNotice) ? 1 : 0);
        // Each counter is stored in one signed byte and read back as one, so values outside
        // -128..127 do not survive a save and load.
        data[37] = (byte)lookBaseColor;
        data[38] = (byte)lookMiddleStyle;
        data[39] = (byte)lookMiddleColor;
        data[40] = (byte)lookTopStyle;
        data[41] = (byte)lookTopColor;
        data[42] = (byte)wornHeadGear;
        data[43] = (byte)wornBodyGear;
        data[44] = (byte)wornFeetGear;
        data[45] = (byte)partnerCharacter;
        data[46] = (byte)strengthStat;
        data[47] = (byte)guardStat;
        data[48] = (byte)reachStat;
        data[49] = (byte)timingStat;
        data[50] = packFlags(topStyleUnlocked);
        data[51] = packFlags(topColorUnlocked);
        data[52] = packFlags(middleStyleUnlocked);
        data[53] = packFlags(middleColorUnlocked);
        data[54] = packFlags(gearOwned);
        data[65] = (byte)tutorialStep;
        data[66] = (byte)careerDifficulty;
        data[67] = (byte)((bonusActive) ? 1 : 0);
        data[68] = (byte)((bonusDone) ? 1 : 0);
        data[69] = (byte)careerMatchIndex;
        data[70] = (byte)careerStage;
        data[72] = (byte)stageMatchCount;
        for (int k = 0; k < 9; k++) {
            data[k + 74] = (byte)slotProgress[k];
        }
        // money is the only multi-byte field and is stored big-endian in bytes 27-30.
        data[27] = (byte)(money >> 24);
        data[28] = (byte)(money >>> 16);
        data[29] = (byte)(money >>> 8);
        data[30] = (byte)money;
        data[31] = (byte)moneyAwardCount;
        data[73] = (byte)albumNewestRow;
        for (int l = 0; l < 81; l++) {
            for (int i1 = 0; i1 < 10; i1++) {
                // Empty rows hold -1, which a signed byte keeps, so they read back as -1.
                data[83 + l * 10 + i1] = (byte)albumEntries[l][i1];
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
                    vibrationOn = data[0] == 1;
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
                    careerEnergy = data[32];
                    energyRestored = data[33] == 1;
                    secondSavedFlag = data[34] == 1;
                    lookChangeRewarded = data[35] == 1;
                    albumNotice = data[36] == 1;
                    lookBaseColor = data[37];
                    lookMiddleStyle = data[38];
                    lookMiddleColor = data[39];
                    lookTopStyle = data[40];
                    lookTopColor = data[41];
                    wornHeadGear = data[42];
                    wornBodyGear = data[43];
                    wornFeetGear = data[44];
                    partnerCharacter = data[45];
                    strengthStat = data[46];
                    guardStat = data[47];
                    reachStat = data[48];
                    timingStat = data[49];
                    unpackFlags(topStyleUnlocked, data[50]);
                    unpackFlags(topColorUnlocked, data[51]);
                    unpackFlags(middleStyleUnlocked, data[52]);
                    unpackFlags(middleColorUnlocked, data[53]);
                    unpackFlags(gearOwned, data[54]);
                    tutorialStep = data[65];
                    careerDifficulty = data[66];
                    bonusActive = data[67] == 1;
                    bonusDone = data[68] == 1;
                    careerMatchIndex = data[69];
                    careerStage = data[70];
                    stageMatchCount = data[72];
                    for (int k = 0; k < 9; k++) {
                        slotProgress[k] = data[k + 74];
                    }
                    // Masking each byte with 0xff keeps sign extension from spilling into the
                    // higher bytes; bytes 0, 0, 1, 44 give 300.
                    money = (money =
                            (money =
                                    (money =
                                            (data[27] & 0x000000ff) <<
                                            24) | (data[28] &
                                            0x000000ff) << 16) |
                            (data[29] & 0x000000ff) << 8) | (data[30] &
                            0x000000ff);
                    moneyAwardCount = data[31];
                    albumEntries = new int[81][10];
                    albumEntryCount = 0;
                    albumNewestRow = data[73];
                    for (int l = 0; l < 81; l++) {
                        for (int i1 = 0; i1 < 10; i1++) {
                            albumEntries[l][i1] = data[83 + l * 10 + i1];
                        }
                        // A first column of -1 marks an empty row, so albumEntryCount counts only
                        // filled rows.
                        if (albumEntries[l][0] != -1) {
                            albumEntryCount++;
                        }
                    }
                } else {
                    // With no record yet, defaults are written so the next load finds record 1.
                    resetAllState();
                    data = buildSaveData();
                    store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * This enables every flag, then fills rows 0-79. 48 fixed rows cover each of 2 kinds x 6 types
     * x 4 variants, and random rows fill the rest. Row 80 is left untouched, and albumEntryCount ends
     * at 80.
     */
    private static void unlockAllCheat() {
        for (int idx = 0; idx < 3; idx++) {
            activeSlots[idx] = true;
        }
        for (int idx = 0; idx < 8; idx++) {
            badgeFlags[idx] = true;
        }
        for (int idx = 0; idx < 6; idx++) {
            topStyleUnlocked[idx] = true;
        }
        for (int idx = 0; idx < 4; idx++) {
            topColorUnlocked[idx] = true;
        }
        for (int idx = 0; idx < 6; idx++) {
            middleStyleUnlocked[idx] = true;
        }
        for (int idx = 0; idx < 8; idx++) {
            middleColorUnlocked[idx] = true;
        }
        for (int idx = 0; idx < 4; idx++) {
            gearOwned[idx] = true;
        }
        for (int idx = 0; idx < 8; idx++) {
            playerAvailable[idx] = true;
        }
        allUnlocked = true;
        albumEntryCount = 0;
        int entryNumber = 0;
        int row = 0;
        for (int kind = 0; kind < 2; kind++) {
            for (int type = 0; type < 6; type++) {
                for (int variant = 0; variant < 4; variant++) {
                    albumEntries[row][0] = kind;
                    albumEntries[row][1] = randomRange(0, 2);
                    albumEntries[row][2] = type;
                    albumEntries[row][3] = variant;
                    albumEntries[row][4] = randomRange(0, 5);
                    albumEntries[row][5] = 0;
                    albumEntries[row][6] = randomRange(0, 7);
                    // Column 7 runs from 1 to 80 and is used by drawStagePanel as an index into
                    // stringTable[2].
                    albumEntries[row][7] = entryNumber + 1;
                    albumEntries[row][8] = randomRange(0, 2);
                    albumEntries[row][9] = 1;
                    albumEntryCount++;
                    entryNumber++;
                    row++;
                }
            }
        }
        while (entryNumber < 80) {
            albumEntries[row][0] = randomRange(0, 1);
            albumEntries[row][1] = randomRange(0, 2);
            albumEntries[row][2] = randomRange(0, 5);
            albumEntries[row][3] = randomRange(0, 3);
            albumEntries[row][4] = randomRange(0, 5);
            albumEntries[row][5] = randomRange(0, 6);
            albumEntries[row][6] = randomRange(0, 7);
            albumEntries[row][7] = entryNumber + 1;
            albumEntries[row][8] = randomRange(0, 2);
            albumEntries[row][9] = 1;
            albumEntryCount++;
            entryNumber++;
            row++;
        }
    }

    private static void resetAllState() {
        tutorialStep = 0;
        careerDifficulty = 0;
        bonusActive = false;
        bonusDone = false;
        careerMatchIndex = -1;
        careerStage = 0;
        levelIndex = 0;
        stageMatchCount = 0;
        matchesPlayed = 0;
        matchesWon = 0;
        matchesLost = 0;
        careerEnergy = 50;
        money = 0;
        moneyAwardCount = 0;
        partnerCharacter = 0;
        lookTopStyle = 0;
        lookTopColor = 0;
        lookBaseColor = 0;
        lookMiddleStyle = 0;
        lookMiddleColor = 0;
        strengthStat = 0;
        guardStat = 0;
        reachStat = 0;
        timingStat = 0;
        energyRestored = false;
        secondSavedFlag = false;
        lookChangeRewarded = false;
        albumNotice = false;
        wornHeadGear = -1;
        wornBodyGear = -1;
        wornFeetGear = -1;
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
                topStyleUnlocked[i] = true;
            } else {
                topStyleUnlocked[i] = false;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (i < 2) {
                topColorUnlocked[i] = true;
            } else {
                topColorUnlocked[i] = false;
            }
        }
        for (int i = 0; i < 6; i++) {
            if (i < 2) {
                middleStyleUnlocked[i] = true;
            } else {
                middleStyleUnlocked[i] = false;
            }
        }
        for (int i = 0; i < 8; i++) {
            if (i < 2) {
                middleColorUnlocked[i] = true;
            } else {
                middleColorUnlocked[i] = false;
            }
        }
        for (int i = 0; i < 4; i++) {
            gearOwned[i] = false;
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
        albumEntries = new int[81][10];
        for (int i = 0; i < 81; i++) {
            albumEntries[i][0] = -1;
        }
        albumEntryCount = 0;
        albumNewestRow = -1;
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

    private static void drawPauseMenu() {
        if(needsRedraw) {
            switch(lastScreen) {
            case 22: 
                drawHubScreen();
                break;
                
            case 11: 
                drawMatch();
                break;
            }
            drawScanlines(0, 0, 240, 320);
            // On screens other than 22 the box is 15 px taller (150 against 135) because they draw
            // an eighth row. The bottom border below uses the same height.
            fillGradientRect(graphics, 50, 80, 160, lastScreen != 22 ? 150 : 135, 16558413, 16768665, true);
            drawBorderAbove(50, 80, 210, 80, borderColorTop, 2, true);
            drawBorderBelow(50, 80 + (lastScreen != 22 ? 150 : 135), 210, 80 + (lastScreen != 22 ? 150 : 135), borderBottom, 2, true);
            graphics.setColor(0);
            graphics.fillRect(0, 309, 240, 309);
            textRenderer.setPalette(4);
            textRenderer.drawText(graphics, stringTable[0][296], 130, 90, 17);
            textRenderer.setPalette(7);
            // On screen 22 only seven rows are drawn, so cursor values of 5 and above sit one row
            // higher. The same mapping is repeated for the outline and the arrow and must stay
            // identical in all three places.
            fillGradientRect(graphics, 51, 101 + 15 * (lastScreen != 22 || cursorIndex < 5 ? cursorIndex : cursorIndex - 1), 158, 16, 16668887, 16668887, false);
            graphics.setColor(13918975);
            graphics.drawRect(51, 101 + 15 * (lastScreen != 22 || cursorIndex < 5 ? cursorIndex : cursorIndex - 1), 158, 16);
            // Screen 22 draws rows 0 to 6 and every other screen rows 0 to 7, with rows 15 px
            // apart starting at y 110.
            for(int i = 0; lastScreen != 22 ? i <= 7 : i < 7; i++) {
                textRenderer.setPalette(lastScreen != 22 || cursorIndex < 5 ? cursorIndex != i ? 7 : 1 : cursorIndex - 1 != i ? 7 : 1);
                int k;
                // Screen 22 skips string 212 by moving rows 5 and 6 to strings 213 and 214. Screen
                // 14 shows string 215 in row 5 instead of 212. Every other row uses 207 plus the
                // row number.
                if(lastScreen != 14 && lastScreen != 22)
                    k = i + 207;
                else
                if(i != 5 && lastScreen == 14)
                    k = i + 207;
                else
                if(lastScreen == 22)
                    k = i >= 5 ? i + 207 + 1 : i + 207;
                else
                    k = 215;
                textRenderer.drawText(graphics, stringTable[0][k], 75, 110 + i * 15, 6);
            }

            textRenderer.setPalette(7);
            textRenderer.drawText(graphics, musicOn ? stringTable[0][105] : stringTable[0][106], 184, 125, 3);
            textRenderer.drawText(graphics, vibrationOn ? stringTable[0][105] : stringTable[0][106], 184, 140, 3);
            textRenderer.drawText(graphics, hintsEnabled ? stringTable[0][105] : stringTable[0][106], 184, 155, 3);
            arrowSprites.drawSprite(graphics, 0 + frameCounter % 4, 55, 116 + 15 * (lastScreen != 22 || cursorIndex < 5 ? cursorIndex : cursorIndex - 1), 0);
            // Rows 1 to 3 carry the on/off values drawn at y 125, 140 and 155 (110 + 15 * row), so
            // only they get side arrows. Each arrow cell is clipped, refilled with the highlight
            // colour and redrawn. The clip is then reset so later drawing is not cut off.
            if(cursorIndex < 4 && cursorIndex > 0) {
                graphics.setClip(157, 103 + 15 * cursorIndex, 9, 13);
                fillGradientRect(graphics, 50, 80, 160, 135, 16668887, 16668887, false);
                arrowSprites.drawSprite(graphics, 10, 162, 109 + 15 * cursorIndex, 0);
                graphics.setClip(201, 103 + 15 * cursorIndex, 9, 13);
                fillGradientRect(graphics, 50, 80, 160, 135, 16668887, 16668887, false);
                arrowSprites.drawSprite(graphics, 11, 204, 109 + 15 * cursorIndex, 0);
                graphics.setClip(0, 0, 240, 320);
            }
        }
    }

    private static void drawOptionsScreen() {
        // Static parts are drawn only when needsRedraw is set. The highlight, values and arrows
        // below are drawn every frame so the arrows animate.
        if(needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
            if(isConfirmPage) {
                if(needsRedraw) {
                    drawScanlines(0, 0, 240, 320);
                    fillGradientRect(graphics, 50, 100, 140, 96, 16146603, 16287691, true);
                    drawBorderAbove(50, 100, 190, 100, borderColorTop, 2, true);
                    drawBorderBelow(50, 196, 190, 196, borderBottom, 2, true);
                    textRenderer.setPalette(6);
                    textRenderer.drawText(graphics, stringTable[3][25], 120, 148, 3);
                }
            } else {
                fillGradientRect(graphics, 40, 60, 160, 85, 16558413, 16768665, true);
                drawBorderAbove(40, 60, 200, 60, borderColorTop, 2, true);
                drawBorderBelow(40, 145, 200, 145, borderBottom, 2, true);
                buttonSprites.drawSprite(graphics, 1, 156, 275, 0);
                textRenderer.setPalette(0);
                // The description follows the cursor: row n shows string 17 + n of table 3,
                // wrapped to 135 px.
                textRenderer.drawWrappedText(stringTable[3][17 + cursorIndex], textRenderer.wrapText(stringTable[3][17 + cursorIndex], 135, 0), 160, 275, 0, -1, 3, false);
            }
        }
        if(!isConfirmPage) {
            fillGradientRect(graphics, 43, 60 + 20 * cursorIndex, 154, 20, 16668887, 16668887, false);
            graphics.setColor(13918975);
            graphics.drawRect(43, 60 + 20 * cursorIndex, 154, 20);
            for(int i = 0; i <= 3; i++) {
                textRenderer.setPalette(cursorIndex != i ? 7 : 1);
                textRenderer.drawText(graphics, stringTable[3][i + 13], 65, 70 + i * 20, 6);
            }

            textRenderer.setPalette(7);
            textRenderer.drawText(graphics, musicOn ? stringTable[0][105] : stringTable[0][106], 169, 70, 3);
            textRenderer.drawText(graphics, vibrationOn ? stringTable[0][105] : stringTable[0][106], 169, 90, 3);
            textRenderer.drawText(graphics, hintsEnabled ? stringTable[0][105] : stringTable[0][106], 169, 110, 3);
            arrowSprites.drawSprite(graphics, 0 + frameCounter % 4, 46, 77 + 20 * cursorIndex, 0);
            // Only rows 0 to 2 hold on/off values. Their arrows move outward by (frameCounter / 2)
            // % 4, which is 0 to 3 px and changes every second frame.
            if(cursorIndex < 3) {
                arrowSprites.drawSprite(graphics, 10, 148 - (frameCounter / 2) % 4, 70 + 20 * cursorIndex, 0);
                arrowSprites.drawSprite(graphics, 11, 189 + (frameCounter / 2) % 4, 70 + 20 * cursorIndex, 0);
            }
        }
        buttonSprites.drawSprite(graphics, 0, 29, 247, 0);
        paintHeader(graphics, 3, 9);
    }

    private static void updateHelp() {
        if((keyState & 0x10000) != 0) {
            lastChoice = 0;
            if(screenId == 29) {
                changeScreen(8);
                return;
            }
            if(screenId == 45) {
                changeScreen(45);
                cursorIndex = 4;
            }
            return;
        }
        if((keyState & 0x1010) != 0) {
            if(--cursorIndex < 0)
                cursorIndex = hasExtraHelpPage ? 4 : 3;
            needsRedraw = true;
            return;
        }
        if((keyState & 0x2040) != 0) {
            if(++cursorIndex > (hasExtraHelpPage ? 4 : 3))
                cursorIndex = 0;
            needsRedraw = true;
        }
    }

    private static void drawHelpPages() {
        if(needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
            paintHeader(graphics, 3, 10);
            textRenderer.drawText(graphics, stringTable[3][10], 120, 10, 3);
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][(hasExtraHelpPage ? 218 : 219) + cursorIndex], labelX, labelY, 3);
            textRenderer.drawText(graphics, stringTable[0][217] + " " + (cursorIndex + 1) + "/" + (hasExtraHelpPage ? 5 : 4), valueX, valueY, 3);
            // Without the extra page, the pages start at case 1 so that the title and the body
            // stay matched. With hasExtraHelpPage false and cursorIndex 0, the title is string 219
            // and the body is case 1. With it true, the same cursor gives string 218 and case 0.
            switch(hasExtraHelpPage ? cursorIndex : cursorIndex + 1) {
                case 0: 
                    textRenderer.setPalette(7);
                    textRenderer.drawWrappedText(stringTable[0][224], textRenderer.wrapText(stringTable[0][224], 160, 0), 40, 140, 0, -1, 6, false);
                    break;

                case 1: 
                    textRenderer.setPalette(7);
                    textRenderer.drawWrappedText(stringTable[0][227], textRenderer.wrapText(stringTable[0][227], 160, 0), 40, 159, 0, -1, 6, false);
                    break;

                case 2: 
                    textRenderer.setPalette(4);
                    textRenderer.drawText(graphics, stringTable[0][236], 120, 50, 3);
                    textRenderer.drawText(graphics, stringTable[0][237], 120, 185, 3);
                    textRenderer.setPalette(7);
                    textRenderer.drawWrappedText(stringTable[0][225], textRenderer.wrapText(stringTable[0][225], 160, 0), 40, 104, 0, -1, 6, false);
                    textRenderer.drawWrappedText(stringTable[0][226], textRenderer.wrapText(stringTable[0][226], 160, 0), 40, 215, 0, -1, 6, false);
                    break;

                case 3:
                 		String s = stringTable[0][229];
                    textRenderer.setPalette(7);
                    textRenderer.drawWrappedText(s, textRenderer.wrapText(s, 180, 0), 40, 139, 0, -1, 6, false);
                    break;

                case 4: 
                    textRenderer.setPalette(7);
                    textRenderer.drawWrappedText(stringTable[0][230], textRenderer.wrapText(stringTable[0][230], 180, 0), 40, 144, 0, -1, 6, false);
                    break;
            }
        }
        // Each arrow gets a 12x14 clip, the background gradient is repainted inside it, and the
        // arrow is redrawn. Only the arrow areas change on frames without a redraw. The clip
        // returns to the full 240x320 screen afterwards.
        graphics.setClip(arrowLeftX - 7, arrowY - 7, 12, 14);
        fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
        arrowSprites.drawSprite(graphics, 10, arrowLeftX - (frameCounter / 2) % 4, arrowY, 0);
        graphics.setClip(arrowRightX - 2, arrowY - 7, 12, 14);
        fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
        arrowSprites.drawSprite(graphics, 11, arrowRightX + (frameCounter / 2) % 4, arrowY, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private static void updateConfirmInput() {
        // The back key leaves the dialog without acting on the choice. It only returns to the menu
        // labels for choice 42 on screen 8, or to screen 11 in mode 3.
        if((keyState & 0x10000) != 0) {
            if(lastChoice == 42 && screenId == 8) setLabels(100, -1);
            else if(mode == 3) {
                changeScreen(11);
                inBackground = false;
            }
            lastChoice = 0;
            needsRedraw = true;
        } else
        if((keyState & 0x4020) != 0 || (keyState & 0x8000) != 0) {
            if(buttonIndex == 0 && lastChoice == 42) {
                exitRequested = true;
                needsRedraw = true;
                changeScreen(46);
            } else if(buttonIndex == 0 && lastChoice == 41) {
                clockPaused = false;
                changeScreenWithLoading(8);
            } else if(buttonIndex == 0 && lastChoice == 40) {
                // State is reset and written through syncRecordStore before the confirmation page
                // is flagged. lastChoice is cleared afterwards, as on every other path.
                resetAllState();
                syncRecordStore(true);
                setLabels(-1, 101);
                isConfirmPage = true;
                lastChoice = 0;
            } else if(buttonIndex == 0 && lastChoice == 5) {
                lastChoice = 0;
                changeScreen(8);
            } else {
                if(buttonIndex == 0 && lastChoice == 47) {
                    if(mode == 1) changeScreenWithLoading(21);
                    else changeScreenWithLoading(13);
                    clockPaused = false;
                } else if(buttonIndex == 0 && lastChoice == 50) {
                    if(mode == 1) changeScreenWithLoading(21);
                    else if(mode == 0) changeScreenWithLoading(44);
                    clockPaused = false;
                } else if(lastChoice == 42 && screenId == 8) setLabels(100, -1);
                else if(lastChoice == 5) resetInput();
                else if(mode == 3) {
                    changeScreen(11);
                    inBackground = false;
                }
                lastChoice = 0;
            }
            needsRedraw = true;

        } else if((keyState & 0x404) != 0) {
            // Stepping past either end lands on the other button, so buttonIndex stays 0 or 1.
            if(--buttonIndex < 0)
                buttonIndex = 1;
            needsRedraw = true;

        } else if((keyState & 0x900) != 0) {
            if(++buttonIndex > 1)
                buttonIndex = 0;
            needsRedraw = true;
        }
    }

    private static void drawConfirmMenu() {
        if(needsRedraw) {
            // The screen that opened the dialog is repainted and dimmed with scanlines first,
            // picked by lastChoice, then lastScreen, then screenId. This happens only on a redraw,
            // so the dialog box below is drawn every frame to move the highlight.
            if(lastChoice == 5) {
                drawProfileEditor();
                drawScanlines(0, 0, 240, 320);
                paintHeader(graphics, 0, 149);
            } else if(lastChoice == 40) {
                fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
                drawScanlines(0, 0, 240, 320);
                buttonSprites.drawSprite(graphics, 0, 29, 247, 0);
                paintHeader(graphics, 3, 9);
            } else
            if(lastScreen == 22) {
                drawHubScreen();
                drawScanlines(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 309, 240, 309);
            } else
            if(lastScreen == 11) {
                drawMatch();
                drawScanlines(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 309, 240, 309);
            } else
            if(screenId == 8) {
                paintMenu();
                drawScanlines(0, 0, 240, 320);
            }
        }
        fillGradientRect(graphics, 50, 100, 140, 96, 16558413, 16768665, true);
        drawBorderAbove(50, 100, 190, 100, borderColorTop, 2, true);
        drawBorderBelow(50, 196, 190, 196, borderBottom, 2, true);
        textRenderer.setPalette(6);
		// Choices 5 and 41 share message 320. A code not listed draws the box and buttons with no
		// message.
		switch(lastChoice) {
		case 5:
		case 41: textRenderer.drawText(graphics, stringTable[0][320], 120, 140, 3); break;
		case 40: textRenderer.drawText(graphics, stringTable[0][321], 120, 140, 3); break;
		case 42: textRenderer.drawText(graphics, stringTable[0][319], 120, 140, 3); break;
		case 47: textRenderer.drawText(graphics, stringTable[0][322], 120, 140, 3); break;
		case 50: textRenderer.drawText(graphics, stringTable[0][323], 120, 140, 3); break;
		}
        // Buttons are 20 px apart: button 0 at y 147, button 1 at y 167. The arrow at 162 + 20 *
        // buttonIndex follows the same pitch.
        fillGradientRect(graphics, 51, 147 + 20 * buttonIndex, 138, 17, 16668887, 16668887, false);
        graphics.setColor(13918975);
        graphics.drawRect(51, 147 + 20 * buttonIndex, 138, 17);
        textRenderer.setPalette(buttonIndex != 0 ? 7 : 1);
        textRenderer.drawText(graphics, stringTable[0][107], 120, 157, 3);
        textRenderer.setPalette(buttonIndex != 1 ? 7 : 1);
        textRenderer.drawText(graphics, stringTable[0][108], 120, 177, 3);
        arrowSprites.drawSprite(graphics, 0 + frameCounter % 4, 90, 162 + 20 * buttonIndex, 0);
    }

    private static void drawMessageBox(int i) {
        graphics.setClip(0, 0, 240, 320);
        fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
        fillGradientRect(graphics, 66, 35, 168, 255, 16558413, 16768665, true);
        drawBorderAbove(66, 35, 234, 35, borderColorTop, 2, true);
        drawBorderBelow(66, 290, 234, 290, borderBottom, 2, true);
        arrowSprites.drawSprite(graphics, 9, 50, 65, 0);
        paintHeader(graphics, 0, i);
        drawLabels();
    }
    
    private static void drawMessage(int headerY, String text) {
        if(needsRedraw)
            drawMessageBox(headerY);
        // The box is clipped and refilled every frame so the text's previous position is erased
        // and scrolled lines do not spill outside the box.
        graphics.setClip(66, 35, 168, 255);
        fillGradientRect(graphics, 66, 35, 168, 255, 16558413, 16768665, true);
        drawBorderAbove(66, 35, 234, 35, borderColorTop, 2, true);
        textRenderer.setPalette(7);
        // The text scrolls up 2 px per frame from y 240; at frame 60 it starts at y 120. Screen 37
        // shows a fixed block at y 40 instead.
        if(screenId != 37) {
            textRenderer.drawWrappedText(text, textRenderer.wrapText(text, 140, 0), 150, 240 - (frameCounter << 1), 0, -1, 17, true);
        } else {
            textRenderer.drawTextBlock(text, 150, 40, 17);
        }
    }

    private static void drawTeamPickScreen() {
        graphics.setClip(0, 0, 240, 320);
        fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
        paintHeader(graphics, 3, 1);
        textRenderer.setPalette(6);
        textRenderer.drawText(graphics, lineupComplete ? stringTable[0][27] : stringTable[0][25 + cursorIndex], 120, 33, 3);
        textRenderer.setPalette(4);
        // Blinks: shown for 6 frames out of every 12.
        if(frameCounter % 12 < 6)
            textRenderer.drawText(graphics, lineupComplete ? stringTable[0][29] : stringTable[0][28], 120, 80, 3);
        graphics.setColor(0xffff00);
        graphics.drawRect(23, 90, 90, 80);
        graphics.drawRect(22, 89, 92, 82);
        fillGradientRect(graphics, 24, 91, 88, 79, 0xfca94d, 0xffde99, false);
        graphics.setClip(23, 90, 90, 80);
        // unitCharacters maps each of the four slots to a character from 0 to 7. Slots 2 and 3 draw
        // the portrait at x 55 with 1 as the last argument, and slots 0 and 1 at x 82 with 0,
        // matching their slot icons at the bottom.
        iconSprite.drawSprite(graphics, 0 + unitCharacters[cursorIndex], cursorIndex != 0 && cursorIndex != 1 ? 55 : 82, 188, cursorIndex != 0 && cursorIndex != 1 ? 1 : 0);

        graphics.setClip(0, 0, 240, 320);
        textRenderer.drawText(graphics, stringTable[0][30 + unitCharacters[cursorIndex]], 20, 185, 6);
        textRenderer.drawText(graphics, stringTable[0][19], 120, 290, 3);
        graphics.setColor(0xffde99);
        graphics.fillRect(16, 275, 27, 27);
        graphics.fillRect(46, 275, 27, 27);
        graphics.fillRect(168, 275, 27, 27);
        graphics.fillRect(198, 275, 27, 27);
        graphics.setColor(0xffffff);
        graphics.drawRect(15, 274, 28, 28);
        graphics.drawRect(45, 274, 28, 28);
        graphics.drawRect(167, 274, 28, 28);
        graphics.drawRect(197, 274, 28, 28);
        if(firstPickChosen)
            iconSprite.drawSprite(graphics, 16 + unitCharacters[0], 16, 275, 0);
        if(secondPickChosen)
            iconSprite.drawSprite(graphics, 16 + unitCharacters[1], 46, 275, 0);
        if(thirdPickChosen)
            iconSprite.drawSprite(graphics, 16 + unitCharacters[2], 195, 275, 1);
        if(fourthPickChosen)
            iconSprite.drawSprite(graphics, 16 + unitCharacters[3], 225, 275, 1);
        
        if(!lineupComplete) {
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][56], 177, 100, 3);
            textRenderer.setPalette(7);
            textRenderer.drawText(graphics, "" + playerStats[unitCharacters[cursorIndex]][8], 177, 115, 3);
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][55], 177, 130, 3);
            textRenderer.setPalette(7);
            textRenderer.drawText(graphics, stringTable[0][38 + playerStats[unitCharacters[cursorIndex]][0]], 177, 145, 3);
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][57], 177, 160, 3);
            textRenderer.setPalette(7);
            textRenderer.drawText(graphics, stringTable[0][46 + playerStats[unitCharacters[cursorIndex]][7]], 177, 175, 3);
        }
        fillColorRect(16668887, 7, 38, 225, 31);
        graphics.setColor(0xffffff);
        graphics.drawRect(7, 38, 225, 30);
        // Eight character icons are drawn 28 px apart. Characters with playerAvailable false are
        // covered with scanlines and get an extra sprite when arrowSprites is loaded.
        for(int i = 0; i < 8; i++) {
            iconSprite.drawSprite(graphics, i + 16, 9 + i * 28, 40, 0);
            if(!playerAvailable[i]) {
                drawScanlines(9 + i * 28, 40, 25, 27);
                if(arrowSprites != null)
                    arrowSprites.drawSprite(graphics, 4, 19 + i * 28, 40, 0);
            }
        }
        // The double yellow outline marks the cursor's character in the strip at x 7 + 28 *
        // character.
        if(!secondPickChosen) {
            graphics.setColor(0xffff00);
            graphics.drawRect(7 + 28 * unitCharacters[cursorIndex], 38, 29, 30);
            graphics.drawRect(8 + 28 * unitCharacters[cursorIndex], 39, 27, 28);
        }
        textRenderer.setPalette(6);
        // "P1" always labels slot 0's character, wherever the cursor is.
        textRenderer.drawText(graphics, "P1", 22 + 28 * unitCharacters[0], 69, 3);
        if(lineupComplete == false && arrowSprites != null) {
            arrowSprites.drawSprite(graphics, 10, 5 - ((frameCounter / 2) % 2), 53, 0);
            arrowSprites.drawSprite(graphics, 11, 234 + ((frameCounter / 2) % 2), 53, 0);
        }
        textRenderer.setPalette(6);
        textRenderer.drawText(graphics, stringTable[0][59], 20, 200, 6);
        textRenderer.drawText(graphics, stringTable[0][60], 20, 215, 6);
        textRenderer.drawText(graphics, stringTable[0][61], 20, 230, 6);
        textRenderer.drawText(graphics, stringTable[0][62], 20, 245, 6);
        for(int i = 0; i < 4; i++) {
            graphics.setColor(0xffffff);
            graphics.drawRect(95, 177 + (i + 1) * 15, 50, 5);
            // matchBaseStats holds four entries per character, indexed i + character * 4. Each is a
            // percentage of the 49 px bar: 50 gives 49 * 50 / 100 = 24 px after integer division.
            fillColorRect(0x66ccff, 96, 178 + (i + 1) * 15, 49 * matchBaseStats[i + (unitCharacters[cursorIndex] << 2)] / 100, 4);
        }
        textRenderer.drawText(graphics, stringTable[0][23], 190, 200, 3);
        textRenderer.drawText(graphics, stringTable[0][24], 190, 215, 3);
        textRenderer.setPalette(7);
        textRenderer.drawTextBlock(stringTable[0][68 + playerStats[unitCharacters[cursorIndex]][1]], 190, 240, 3);
        graphics.setColor(0xffffff);
        graphics.fillRect(15, 260, 210, 1);

        // After a pick, the stat lines at x 177 are skipped and this spot shows string 88 +
        // quickMatchDifficulty with side arrows.
        if(lineupComplete) {
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][266], 177, 100, 3);
            textRenderer.setPalette(7);
            textRenderer.drawText(graphics, stringTable[0][88 + quickMatchDifficulty], 177, 115, 3);
					arrowSprites.drawSprite(graphics, 10, 144 - (frameCounter / 2) % 2, 110, 0);
					arrowSprites.drawSprite(graphics, 11, 209 + (frameCounter / 2) % 2, 110, 0);
        }
    }

	private static void drawDifficultyMenu() {
		if(needsRedraw) {
			graphics.setClip(0, 0, 240, 320);

			fillGradientRect(graphics, 0, 0, 240, 320, 0xD462FF, 0xFE58D7, false);
			fillGradientRect(graphics, 50, 100, 140, 96, 0xFCA94D, 0xFFDE99, true);
			drawBorderAbove(50, 100, 50 + 140, 100, borderColorTop, 2, true);
			drawBorderBelow(50, 100 + 96, 50 + 140, 100 + 96, borderBottom, 2, true);

			textRenderer.setPalette(6);
			String menuText = new StringBuffer().append(stringTable[0][100]).append(" ").append(stringTable[0][87]).toString();
			textRenderer.drawText(graphics, menuText, 240 / 2, 120, 3);

			// highlight bar behind the selected entry
			fillGradientRect(graphics, 51, 137 + (cursorIndex << 4) + (cursorIndex << 2), 138, 17, 0xFE58D7, 0xFE58D7, false);
			graphics.setColor(0xD462FF);
			// Row pitch is 20 px (cursorIndex*16 + cursorIndex*4), so entry 2 puts the bar at y
			// 177.
			graphics.drawRect(51, 137 + (cursorIndex << 4) + (cursorIndex << 2), 138, 17);

			// Three entries from string ids 88 to 90, so cursorIndex should stay in 0..2.
			for(int i = 0; i < 3; i++) {
				textRenderer.setPalette(cursorIndex == i ? 1 : 7);
				textRenderer.drawText(graphics, stringTable[0][i + 88], 100, 147 + (i << 4) + (i << 2), 6);
			}

			paintHeader(graphics, 3, 2);
		}

		// Drawn outside the redraw check so the arrow animates every call, cycling frames 0 to 3.
		arrowSprites.drawSprite(graphics, 0 + frameCounter % 4, 80, 152 + (cursorIndex << 4) + (cursorIndex << 2), 0);
	}

    private static void drawNewCareerPrompt() {
        if(needsRedraw) { drawMessageBox(242); }

        textRenderer.drawTextBlock(stringTable[0][317], 155, 100, 3);

        // Only the message box waits for needsRedraw; the entries repaint every call.
        for(int i = 0; i < 2; i++) {
        	if(i == cursorIndex) {
		        fillGradientRect(graphics, 151 - 84, 140 + i * 20 - 9, 166, 15, 0xFE58D7, 0xFE58D7, false);
		        // 167 + 20*(i-1) equals 147 + 20*i.
		        arrowSprites.drawSprite(graphics, 0 + frameCounter % 4, 155 - 45, 167 + 20 * (i - 1), 0); // left
        	}
	        textRenderer.setPalette(i == cursorIndex ? 1 : 7);
	        textRenderer.drawText(graphics, stringTable[0][i + 107], 155, 140 + i * 20, 3);
        }
    }
    private static int unitPalette;
    private static boolean firstVisit;
    private static boolean inTransition;

    // Releases the resources of the current screen and starts loading the given one.
    private static void changeScreenWithLoading(final int newScreen) {
        Sprite.clearCache();
        stopMusic();
        stopLoop();
        int s = screenId;
        int prev = s;
        // Screen 45 sits on top of another screen, so the release below is chosen by the screen
        // under it (lastScreen).
        if (s == 45) {
            prev = lastScreen;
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
                    while (s < actorSheets.length) {
                        if (actorSheets[s] != null) {
                            actorSheets[s].releaseData();
                            actorSheets[s] = null;
                        }
                        ++s;
                    }
                    messageQueue = null;
                    if (levelScenerySprite != null) {
                        levelScenerySprite.releaseData();
                        levelScenerySprite = null;
                    }
                    actorSheets = null;
                    ballSprites = null;
                    footerSprite = null;
                    headerSprite = null;
                    backBuffer = null;
                    if (tutorialPanelImage != null) {
                        tutorialPanelImage = null;
                    }
                    shadowSprite = null;
                    serveMeterSprite = null;
                    coinSprite = null;
                    minimapSprite = null;
                    replaySprite = null;
                    netSprite = null;
                    scoreDigitsSprite = null;
                    scoreboardSprite = null;
                    sparkFx = null;
                    sparks = null;
                    spriteImages = null;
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
                itemIcons = null;
                helpSprite = null;
                arrowSprite = null;
                headerFrame = null;
                buttonRenderer = null;
                lookBaseSprite = null;
                lookTopSprite = null;
                lookMiddleSprite = null;
                cellImages = null;
                // Slot 2 of these tables is filled by step 3 of the loading for screens 21, 22, 24
                // and 36.
                stringEnds[2] = null;
                stringBytes[2] = null;
                stringTable[2] = null;
                iconSprite = null;
                mapSprite = null;
                break;
            }
            case 44: {
                releaseMapSprites();
                break;
            }
        }
        // Reset before the switch, because some target screens then start at a later step.
        loadProgress = 0;
        switch (newScreen) {
            case 8:
            case 13:
            case 18:
            case 19: {
                // Falls through into case 3 on purpose. These screens start at step 4 and skip
                // steps 0 to 3, which load the fonts, text, buttons and arrows; releaseSprites
                // never clears those, so they stay loaded from an earlier screen 3 load.
                loadProgress = 4;
                firstRun = false;
            }
            case 3: {
                actionDeadline = 11;
                cursorIndex = 1;
                break;
            }
            case 11: {
                actionDeadline = 14;
                break;
            }
            case 44: {
                actionDeadline = 3;
                break;
            }
            case 21:
            case 22:
            case 24:
            case 36: {
                actionDeadline = 8;
                // The bonus reset happens only when entering screen 24 with rewardType 7. It
                // clears the counters and stores the state with syncRecordStore(true).
                // careerEnergy 50 leaves stats unscaled in loadStage.
                if (newScreen == 24 && rewardType == 7) {
                    bonusActive = true;
                    bonusDone = false;
                    careerMatchIndex = -1;
                    bonusFresh = true;
                    matchesWon = 0;
                    matchesLost = 0;
                    energyRestored = false;
                    secondSavedFlag = false;
                    lookChangeRewarded = false;
                    moneyAwardCount = 0;
                    money = 0;
                    // 50 is the neutral value for the careerEnergy * stat / 50 scaling in
                    // loadStage.
                    careerEnergy = 50;
                    lookTopStyle = 0;
                    lookTopColor = 0;
                    lookMiddleStyle = 0;
                    lookMiddleColor = 0;
                    lookBaseColor = 0;
                    syncRecordStore(true);
                    break;
                }
                break;
            }
        }
        targetScreen = newScreen;
        // Screen 5 is shown while the steps run. targetScreen keeps the target, which loadScreenStep
        // loads one step per call and then switches to.
        changeScreen(5);
        inBackground = false;
    }
    
    // Runs one loading step of the screen being loaded; after the last step it switches to that screen.
    private static void loadScreenStep() {
        int s = targetScreen;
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
                // Each loadSprite call with a null path sits between a loadDataFile call and the
                // matching closeDataFile. Moving steps apart would break that pairing.
                switch (loadProgress) {
                    default: {
                        break;
                    }
                    case 0: {
                        Sprite.clearCache();
                        loadDataFile("/d1", true);
                        initStringBlock(0, readBlock(1, null), readBlock(2, null));
                        if (symbolFont == null) {
                            symbolFont = loadSprite(null, false, 10, false);
                            symbolFont.charIndex = readBlock(9, null);
                        }
                        initStringBlock(3, readBlock(3, null), readBlock(4, null));
                        break;
                    }
                    case 1: {
                        if (textRenderer == null) {
                            textRenderer = loadSprite(null, false, 6, false);
                            textRenderer.charIndex = readBlock(5, null);
                            textRenderer.prepareFrameRange(0, 0, -1, -1, false);
                            textRenderer.prepareFrameRange(1, 0, -1, -1, false);
                            textRenderer.prepareFrameRange(4, 0, -1, -1, false);
                            textRenderer.prepareFrameRange(6, 0, -1, -1, false);
                            textRenderer.prepareFrames(7, 0, -1, -1);
                        }
                        if (hudSprite == null) {
                            hudSprite = loadSprite(null, false, 8, false);
                            hudSprite.charIndex = readBlock(7, null);
                        }
                        closeDataFile();
                        break;
                    }
                    case 2: {
                        if (buttonSprites == null) {
                            buttonSprites = loadSprite("/d4", false, 0, true);
                            buttonSprites.prepareFrames(0, 0, -1, -1);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        loadDataFile("/d1", true);
                        if (arrowSprites == null) {
                            arrowSprites = loadSprite(null, false, 15, false);
                            arrowSprites.prepareFrames(0, 0, -1, -1);
                        }
                        closeDataFile();
                        break;
                    }
                    case 4: {
                        loadDataFile("/d2", true);
                        if (iconSprite == null) {
                            iconSprite = loadSprite(null, false, 2, false);
                            iconSprite.prepareFrames(0, 0, -1, -1);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // All three panels are loaded again if any one of them is missing.
                        if (lookBaseSprite == null || lookTopSprite == null || lookMiddleSprite == null) {
                            lookBaseSprite = loadSprite(null, false, 3, false);
                            lookTopSprite = loadSprite(null, false, 4, false);
                            lookMiddleSprite = loadSprite(null, false, 5, false);
                        }
                        closeDataFile();
                        break;
                    }
                    case 6: {
                        loadDataFile("/d1", true);
                        if (barSprite == null) {
                            barSprite = loadSprite(null, false, 11, false);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (backgroundLayer == null) {
                            backgroundLayer = loadSprite(null, false, 13, false);
                            // Frame range 0 is prepared only on the first visit. Later loads
                            // prepare only frame 1.
                            if (firstVisit) {
                                backgroundLayer.prepareFrameRange(0, 0, -1, -1, false);
                                backgroundLayer.prepareFrames(1, 0, -1, -1);
                                firstVisit = false;
                            }
                            else {
                                backgroundLayer.prepareFrames(1, 0, -1, -1);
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
                        soundsLoaded = true;
                        if (!allUnlocked) {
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
                        // itemIds and mainMenuItemIds become the same array, not copies. Each item
                        // starts 20 << 7 = 2560 further left: item 0 at 0, item 2 at -5120.
                        itemX = new int[(itemIds = mainMenuItemIds).length];
                        int i = 0;
                        while (i < itemIds.length) {
                            itemX[i] = -(i * 20 << 7);
                            ++i;
                        }
                        backdropTargetY = 0;
                        final int h = Sprite.textHeight + 5 + 3;
                        // A 240-pixel-wide strip: opaque white first and last rows, translucent in between.
                        final int[] pixels = new int[h * 240];
                        int j = 0;
                        while (j < 240) {
                            pixels[j] = -1;
                            pixels[h * 240 - 1 - j] = -1;
                            ++j;
                        }
                        j = 240;
                        while (j < h * 240 - 240) {
                            // 0x66FFFFFF is white at alpha 102 of 255. The -1 in the edge rows is
                            // opaque white.
                            pixels[j] = 1728053247;
                            ++j;
                        }
                        backdropImage = Image.createRGBImage(pixels, 240, h, true);
                        menuActive = true;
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
                if (inTransition) {
                    switch (loadProgress) {
                        default: {
                            break;
                        }
                        case 0: {
                            Sprite.clearCache();
                            cooldown = 20;
                            break;
                        }
                    }
                    break;
                }
                switch (loadProgress) {
                    default: {
                        break;
                    }
                    case 0: {
                        Sprite.clearCache();
                        releaseSprites();
                        cooldown = 20;
                        // /d4 stays open through steps 1 to 3 and is closed in step 3.
                        loadDataFile("/d4", true);
                        buttonRenderer = loadSprite(null, false, 2, false);
                        buttonRenderer.prepareFrames(0, 0, -1, -1);
                        break;
                    }
                    case 1: {
                        arrowSprite = loadSprite(null, false, 4, false);
                        break;
                    }
                    case 2: {
                        headerFrame = loadSprite(null, false, 3, false);
                        itemIcons = loadSprite(null, false, 1, false);
                        break;
                    }
                    case 3: {
                        // This fills slot 2 of the string table, which changeScreenWithLoading clears when
                        // leaving screens 22, 36 or 37.
                        initStringBlock(2, readBlock(5, null), readBlock(6, null));
                        closeDataFile();
                        headerFrame.prepareFrames(0, 0, -1, -1);
                        itemIcons.prepareFrames(0, 0, -1, -1);
                        arrowSprite.prepareFrames(0, 0, -1, -1);
                        break;
                    }
                    case 4: {
                        helpSprite = loadSprite("/d2", true, 1, false);
                        helpSprite.charIndex = readBlock(0, null);
                        helpSprite.prepareFrameRange(0, 0, -1, -1, false);
                        helpSprite.prepareFrames(1, 0, -1, -1);
                        break;
                    }
                    case 5: {
                        if (lookBaseSprite != null && lookTopSprite != null && lookMiddleSprite != null) {
                            break;
                        }
                        lookBaseSprite = loadSprite(null, false, 3, false);
                        lookTopSprite = loadSprite(null, false, 4, false);
                        lookMiddleSprite = loadSprite(null, false, 5, false);
                        break;
                    }
                    case 6: {
                        if (iconSprite == null) {
                            iconSprite = loadSprite(null, false, 2, true);
                        }
                        closeDataFile();
                        break;
                    }
                    case 7: {
                        mapSprite = loadSprite("/d1", true, 16, true);
                        closeDataFile();
                        // The cell images are built only once and reused until changeScreenWithLoading
                        // clears them.
                        if (cellImages == null) {
                            final int size = 35;
                            final int[] pixels = new int[size * size];
                            final int[] scaled = new int[25 * 25];
                            cellImages = new Image[3];
                            final Image image = Image.createImage(size, size);
                            final Graphics graphics = image.getGraphics();
                            // Magenta is the key colour that is made transparent after scaling.
                            graphics.setColor(16711935);
                            int k = 0;
                            // Draws each frame on a magenta key, scales it to 25x25 and makes the key transparent.
                            while (k < 3) {
                                graphics.fillRect(0, 0, size, size);
                                // 17,17 is the centre of the 35x35 scratch image. Frames 2 to 4
                                // become cell images 0 to 2.
                                mapSprite.drawSprite(graphics, k + 2, 17, 17, 0);
                                image.getRGB(pixels, 0, size, 0, 0, size, size);
                                scalePixels(size, size, pixels, 25, 25, scaled);
                                int l = 0;
                                while (l < scaled.length) {
                                    // -65281 is 0xFFFF00FF, the magenta key as getRGB returns it
                                    // with full alpha. Only scaled pixels that still match the key
                                    // exactly are cleared.
                                    if (scaled[l] == -65281) {
                                        scaled[l] = 0;
                                    }
                                    ++l;
                                }
                                cellImages[k] = Image.createRGBImage(scaled, 25, 25, true);
                                ++k;
                            }
                            break;
                        }
                        break;
                    }
                    case 8: {
                        frameCounter = 0;
                        Sprite.clearCache();
                        break;
                    }
                }
                break;
            }
            case 11: {
                try {
                    // Each call runs one loadStage step. An exception is printed, and loadProgress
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
                switch (loadProgress) {
                    default: {
                        break;
                    }
                    case 0: {
                        Sprite.clearCache();
                        break;
                    }
                    case 1: {
                        mapSprite = loadSprite("/d1", true, 16, false);
                        mapBackgroundSprite = loadSprite(null, false, 17, true);
                        closeDataFile();
                        break;
                    }
                    case 2: {
                        mapSprite.prepareFrameRange(0, 0, -1, -1, false);
                        mapSprite.prepareFrames(1, 0, -1, -1);
                        mapBackgroundSprite.prepareFrames(0, 0, -1, -1);
                        break;
                    }
                }
                break;
            }
        }
        ++loadProgress;
        // The steps run from 0 up to actionDeadline inclusive, so a deadline of 11 means twelve
        // calls. Steps with no case just count. Once the deadline is passed, the loaded screen
        // replaces the interim one.
        if (loadProgress > actionDeadline) {
            stopMusic();
            changeScreen(targetScreen);
            inTransition = false;
        }
    }
    
    // Releases the sprites and images used by the menu screens.
    private static void releaseSprites() {
        Sprite.clearCache();
        if (backgroundLayer != null) {
            backgroundLayer.releaseData();
            backgroundLayer = null;
        }
        iconSprite = null;
        backdropImage = null;
        itemX = null;
        lookMiddleSprite = (lookTopSprite = (lookBaseSprite = null));
    }
    
    // Releases the sprites and image loaded for screen 44.
    private static void releaseMapSprites() {
        Sprite.clearCache();
        mapSprite = (mapBackgroundSprite = null);
        mapTitleBuffer = null;
        Sprite.clearCache();
    }
    
    // Stops the map marker before screen 44 is left, so the next visit starts from rest.
    private static void stopMapMarker() {
        mapMarkerMoving = false;
        velocityX = (velocityY = 0);
    }
    
    // Loads the match data step by step before the player sees the field.
    private static void loadStage() {
        switch (loadProgress) {
            default: {
                return;
            }
            case 0: {
                Sprite.clearCache();
                releaseSprites();
                stopMusic();
                // Seven sheet slots: 0, 3 and 4 hold loaded panels, 5 shares scoreboardSprite, and
                // 6 stays null.
                actorSheets = new Sprite[7];
                loadDataFile("/d3", true);
                initStringBlock(1, readBlock(0, null), readBlock(1, null));
                // Levels 0 to 2 use panels 2 to 4, and levels 3 to 5 reuse the same panels; for
                // example level 4 uses panel 3.
                levelScenerySprite = loadSprite(null, false, 2 + ((levelIndex < 3) ? levelIndex : (levelIndex - 3)), false);
                headerSprite = loadSprite(null, false, 5, false);
                headerSprite.setPalette(levelIndex);
                footerSprite = loadSprite(null, false, 6, false);
                Graphics g = null;
                // This is the 560x320 scene buffer. drawingBack is true only while it is being
                // drawn.
                backBuffer = Image.createImage(560, 320);
                g = backBuffer.getGraphics();
                drawingBack = true;
                // Only levels 0 and 2 get a gradient, and only levels 0 to 2 get the banner drawn.
                // Other levels show just the header and footer on the blank buffer.
                if (levelIndex == 0) {
                    fillGradientRect(g, 0, 0, 560, 320, 4293857, 9159918, false);
                }
                else if (levelIndex == 2) {
                    fillGradientRect(g, 0, 0, 560, 320, 5874650, 9294334, false);
                }
                headerSprite.drawSprite(g, 0, 0, 320, 0);
                if (levelIndex == 0) {
                    levelScenerySprite.drawSprite(g, 13, 0, 320, 0);
                }
                else if (levelIndex == 1 || levelIndex == 2) {
                    levelScenerySprite.drawSprite(g, 2, 0, 320, 0);
                }
                footerSprite.drawSprite(g, 0, 0, 320, 0);
                drawingBack = false;
                offsetY = 0;
                gate = 50;
                // The scene is now baked into backBuffer, so the three source sprites are dropped
                // right after drawing.
                levelScenerySprite = null;
                footerSprite = null;
                headerSprite = null;
                Sprite.clearCache();
                System.gc();
                closeDataFile();
                return;
            }
            case 1: {
                // /m stays open from here until closeDataFile in step 9.
                loadDataFile("/m", true);
                netSprite = loadSprite(null, false, 0, false);
                netSprite.prepareFrames(0, 0, -1, -1);
                scoreDigitsSprite = loadSprite(null, false, 5, false);
                scoreDigitsSprite.prepareFrames(0, 0, -1, -1);
                scoreboardSprite = loadSprite(null, false, 4, false);
                scoreboardSprite.prepareFrames(0, 0, -1, -1);
                // The same sprite is also reachable as sheet 5.
                actorSheets[5] = scoreboardSprite;
                sparkFx = new Marker[4];
                for (int i = 0; i < 4; ++i) {
                    sparkFx[i] = new Marker(-1, 5);
                }
                return;
            }
            case 2: {
                serveMeterSprite = loadSprite(null, false, 6, false);
                serveMeterSprite.prepareFrames(0, 0, -1, -1);
                ballSprites = loadSprite(null, false, 7, false);
                ballSprites.prepareFrameRange(0, 0, -1, -1, false);
                ballSprites.prepareFrames(1, 0, -1, -1);
                actorSheets[6] = null;
                playerSprite = new Marker(-1, 6);
                playerSprite.screenPos[0] = 120;
                playerSprite.screenPos[1] = 160;
                minimapSprite = loadSprite(null, false, 8, false);
                minimapSprite.prepareFrames(0, 0, -1, -1);
                shadowSprite = loadSprite(null, false, 9, false);
                shadowSprite.prepareFrames(0, 0, -1, -1);
                replaySprite = loadSprite(null, false, 10, false);
                replaySprite.prepareFrames(0, 0, -1, -1);
                return;
            }
            case 3: {
                // Eight slots: units take 0 to 3, the ball takes 4, and markers take 5 to 7. Step
                // 4 depends on these arrays.
                actorSlots = new Marker[8];
                drawOrder = new Marker[8];
                actorSheets[0] = loadSprite(null, false, 2, false);
                return;
            }
            case 4: {
                units = new Actor[4];
                // Each unit is entered both in units and in the matching actorSlots slot.
                for (int i = 0; i < 4; ++i) {
                    units[i] = new Actor(i, 0);
                    actorSlots[i] = units[i];
                }
                return;
            }
            case 5: {
                actorSheets[4] = loadSprite(null, false, 3, false);
                actorSheets[3] = loadSprite(null, false, 1, true);
                actorSheets[3].prepareFrames(0, 0, -1, -1);
                actorSlots[4] = (ball = new Ball(4, 3));
                actorSlots[7] = new Marker(7, 3);
                actorSlots[5] = new Marker(5, 3);
                actorSlots[6] = new Marker(6, 3);
                sparks = new int[8][3];
                spriteImages = new Image[8];
                final int size = 11;
                final int[] pixels = new int[size * size];
                // Eight copies of the sprite frames with rising opacity; white pixels become transparent.
                for (int j = 0; j < 8; ++j) {
                    spriteImages[j] = Image.createImage(size, size);
                    final Graphics graphics = spriteImages[j].getGraphics();
                    actorSheets[3].drawSprite(graphics, j % 5, 0, 0, 0);
                    spriteImages[j].getRGB(pixels, 0, size, 0, 0, size, size);
                    // Alpha rises in steps of 28, from 28 for copy 0 to 224 for copy 7. Copies 5
                    // to 7 reuse frames 0 to 2 (j % 5) at higher alpha.
                    final int alpha = 28 * (j + 1);
                    for (int k = 0; k < pixels.length; ++k) {
                        if (pixels[k] == -1) {
                            // 0x00FFFFFF has alpha 0, so pure white pixels become fully
                            // transparent.
                            pixels[k] = 16777215;
                        }
                        else {
                            pixels[k] = ((pixels[k] & 0xFFFFFF) | alpha << 24);
                        }
                    }
                    spriteImages[j] = Image.createRGBImage(pixels, size, size, true);
                }
                System.gc();
                return;
            }
            case 6: {
                if (mode == 1) {
                    unitCharacters[1] = partnerCharacter;
                    unitCharacters[2] = careerOpponents[careerMatchIndex << 1];
                    unitCharacters[3] = careerOpponents[(careerMatchIndex << 1) + 1];
                    // A bound at or below entry 1 is moved down by one. For example, partnerCharacter 3
                    // with bounds (3, 5) gives (2, 5).
                    if (unitCharacters[2] <= unitCharacters[1]) {
                        --unitCharacters[2];
                    }
                    if (unitCharacters[3] <= unitCharacters[1]) {
                        --unitCharacters[3];
                    }
                }
                for (int i = 0; i < 4; ++i) {
                    activePlayers[i] = i;
                    final Actor actor = units[i];
                    final int character = unitCharacters[i];
                    actor.characterIndex = character;
                    actor.frameX = playerStats[character][3];
                    actor.frameY = playerStats[character][4];
                    actor.frameW = playerStats[character][5];
                    actor.frameH = playerStats[character][6];
                    if (mode == 1) {
                        // The bonus is careerDifficulty * 20 + careerMatchIndex * 20 / 52 in integer steps.
                        // For example, careerDifficulty 1 and careerMatchIndex 26 give 20 + 10 = 30, added to
                        // each of the character's four base values.
                        final int bonus = careerDifficulty * 20 + careerMatchIndex * 20 / 52;
                        // careerBaseStats and matchBaseStats hold four values per character, starting at
                        // character << 2.
                        actor.setStats(careerBaseStats[character << 2] + bonus, careerBaseStats[(character << 2) + 1] + bonus, careerBaseStats[(character << 2) + 2] + bonus, careerBaseStats[(character << 2) + 3] + bonus);
                    }
                    else {
                        final int bonus = quickMatchDifficulty * 20;
                        actor.setStats(matchBaseStats[character << 2] + bonus, matchBaseStats[(character << 2) + 1] + bonus, matchBaseStats[(character << 2) + 2] + bonus, matchBaseStats[(character << 2) + 3] + bonus);
                    }
                    // Earlier cleared values are carried over only for state-0 actors, in mode 1
                    // or 3, and after the first run. Otherwise the tags come from the part table.
                    if (actor.state == 0 && (mode == 1 || mode == 3) && !firstRun) {
                        actor.tagA = wornHeadGear;
                        actor.tagB = wornBodyGear;
                        actor.tagC = wornFeetGear;
                    }
                    else {
                        final int tagValue = playerStats[character][1];
                        actor.tagA = -1;
                        actor.tagB = -1;
                        actor.tagC = -1;
                        // Only one tag gets the part's value. A value outside 0 to 3 leaves all
                        // three tags at -1.
                        switch (tagValue) {
                            default: {
                                break;
                            }
                            case 0:
                            case 3: {
                                actor.tagA = tagValue;
                                break;
                            }
                            case 1: {
                                actor.tagC = tagValue;
                                break;
                            }
                            case 2: {
                                actor.tagB = tagValue;
                                break;
                            }
                        }
                    }
                    actor.characterPalette = playerStats[character][2];
                    actor.phase = 0;
                    actor.frameStart = playerStats[character][9];
                    actor.frameEnd = playerStats[character][10];
                }
                if (mode == 1) {
                    // lookTopStyle must stay within 0 to 5, the length of sideOffsets. The values
                    // found there (0 to 2) are also valid itemSprites indexes for step 9.
                    units[0].frameX = sideOffsets[lookTopStyle];
                    units[0].frameY = lookTopColor;
                    units[0].characterPalette = lookBaseColor;
                    units[0].frameW = lookMiddleStyle;
                    units[0].frameH = lookMiddleColor;
                    // A careerEnergy of 50 keeps a stat unchanged. At 75, a stat of 80 becomes
                    // 120 and is then capped to 100. There is a cap only from above.
                    int strength = careerEnergy * strengthStat / 50;
                    int timing = careerEnergy * timingStat / 50;
                    int reach = careerEnergy * reachStat / 50;
                    int guard = careerEnergy * guardStat / 50;
                    if (strength > 100) {
                        strength = 100;
                    }
                    if (timing > 100) {
                        timing = 100;
                    }
                    if (reach > 100) {
                        reach = 100;
                    }
                    if (guard > 100) {
                        guard = 100;
                    }
                    units[0].setStats(strength, timing, reach, guard);
                    // A negative result is raised to 1. Zero is kept as it is.
                    if ((spikeTimerLimit = spikeLimitTable[careerDifficulty][0] + spikeLimitTable[careerDifficulty][1] * careerMatchIndex / 52) < 0) {
                        spikeTimerLimit = 1;
                    }
                }
                else {
                    // For example, bounds 4 and 5 give 900 / 13 = 69 in integer steps. That scales
                    // the second spikeLimitTable value by 69 / 100.
                    final int scale = (unitCharacters[2] + unitCharacters[3]) * 100 / 13;
                    spikeTimerLimit = spikeLimitTable[0][0] + spikeLimitTable[0][1] * scale / 100;
                }
                // All four units share unit 0's characterPalette. Step 7 uses this value as the frame set to
                // prepare.
                unitPalette = units[0].characterPalette;
                for (int i = 1; i < 4; ++i) {
                    units[i].characterPalette = unitPalette;
                }
                replayLog = new short[70][58];
                return;
            }
            case 7: {
                actorSheets[0].prepareFrames(unitPalette, 0, -1, -1);
                return;
            }
            case 8: {
                // /d5 is opened here but closed in step 9, after the item sprites are loaded.
                loadDataFile("/d5", true);
                enemySprites = new Sprite[6];
                // enemySprites is indexed by frameW, so frameW must be within 0 to 5. Only the
                // sheets for units 0 and 1 are loaded, and the second only if it differs from the
                // first.
                enemySprites[units[0].frameW] = loadSprite(null, false, units[0].frameW, false);
                if (units[0].frameW != units[1].frameW) {
                    enemySprites[units[1].frameW] = loadSprite(null, false, units[1].frameW, false);
                }
                Actor.ready = true;
                return;
            }
            case 9: {
                itemSprites = new Sprite[4];
                for (int i = 0; i < 4; ++i) {
                    // itemSprites is indexed by frameX (0 to 3). Each distinct frameX is loaded
                    // once, from panel 6 + frameX.
                    if (itemSprites[units[i].frameX] == null) {
                        itemSprites[units[i].frameX] = loadSprite(null, false, 6 + units[i].frameX, false);
                    }
                }
                closeDataFile();
                // Only mode 0 sets firstRun, which in turn decides how step 6 sets the tags on
                // later loads.
                if (mode == 0) {
                    firstRun = true;
                }
                messageQueue = new int[3];
                return;
            }
            // This step and step 12 do no work. They only count toward the deadline of 14.
            case 10: {
                return;
            }
            case 11: {
                // Runs only when tutorialStep is 0. Setting mode 3 here also changes how step 6 sets
                // the tags on the next load.
                if (tutorialStep != 0) {
                    return;
                }
                partDone = new boolean[4];
                mode = 3;
                allPartsDone = false;
                tutorialPanelImage = Image.createImage(185, 100);
                drawPanel(tutorialPanelImage.getGraphics(), 0, 0, 185, 100);
                cursorIndex = 0;
                return;
            }
            case 12: {
                return;
            }
            case 13: {
                // After this, /d2 is closed. This is the last loadStage step that loads anything.
                digitFont = loadSprite("/d2", false, 6, true);
                closeDataFile();
                return;
            }
        }
    }

	private static void drawProfileEditor() {
		int rowSpacing = 0;
		// The full screen is painted only when needsRedraw is set. The code after this block runs
		// every call and repaints just the animated parts inside small clips.
		if (needsRedraw) {
			graphics.setClip(0, 0, 240, 320);
			fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
			textRenderer.setPalette(4);
			textRenderer.setPalette(7);
			if (screenId == 17) {
				fillGradientRect(graphics, 25, 45, 190, 1, 16558413, 16768665, true);
				drawBorderAbove(25, 45, 215, 45, borderColorTop, 2, true);
				drawBorderBelow(25, 46, 215, 46, borderBottom, 2, true);
				fillGradientRect(graphics, 25, 75, 190, 1, 16558413, 16768665, true);
				drawBorderAbove(25, 75, 215, 75, borderColorTop, 2, true);
				drawBorderBelow(25, 76, 215, 76, borderBottom, 2, true);
			}
			fillGradientRect(graphics, 10, 95, 220, 203, 16558413, 16768665, true);
			drawBorderAbove(10, 95, 230, 95, borderColorTop, 2, true);
			drawBorderBelow(10, 298, 230, 298, borderBottom, 2, true);
			textRenderer.setPalette(4);
			// State 17 labels the two name rows from texts 112 and 113, state 23 from texts 54 and
			// 55.
			for (int i2 = 0; i2 <= 1; i2++) {
				rowSpacing = 30;
				if (screenId == 17)
					textRenderer.drawText(graphics, stringTable[0][i2 + 112], 30, 35 + i2 * 30, 6);
				else if (screenId == 23)
					textRenderer.drawText(graphics, stringTable[0][i2 + 54], 30, 35 + i2 * 30, 6);
			}
			for (int i2 = 2; i2 <= 6; i2++) {
				rowSpacing = 35;
				textRenderer.drawText(graphics, stringTable[0][i2 + 112], 15, 100 + 35 * (i2 - 2), 6);
			}

			// locked options are previewed with a default look
			int topPalette = topStyleUnlocked[draftTopStyle] ? draftTopColor : 4;
			int topFrame = topStyleUnlocked[draftTopStyle] ? draftTopStyle : 0;
			int middlePalette = middleStyleUnlocked[draftMiddleStyle] && middleColorUnlocked[draftMiddleColor] ? draftMiddleColor : 8;
			int middleFrame = middleStyleUnlocked[draftMiddleStyle] && middleColorUnlocked[draftMiddleColor] ? draftMiddleStyle : 0;
			lookBaseSprite.setPalette(draftBaseColor);
			lookTopSprite.setPalette(topPalette);
			lookMiddleSprite.setPalette(middlePalette);
			// Base, then middle, then top, so each later layer overlaps the one before it.
			lookBaseSprite.drawFrame(graphics, 0, 130, 157, 0);
			lookMiddleSprite.drawFrame(graphics, middleFrame, 130, 157, 0);
			lookTopSprite.drawFrame(graphics, topFrame, 130, 157, 0);

			textRenderer.setPalette(4);
			if (!topStyleUnlocked[draftTopStyle]) {
				arrowSprites.drawFrame(graphics, 4, 113, 110, 0);
				textRenderer.drawText(graphics, stringTable[0][92], firstLockX, firstLockY, 3);
			}
			if (!middleStyleUnlocked[draftMiddleStyle]) {
				// rowSpacing is 35 after the loop above, so these icons land at y 215 and 250.
				// That lines up with the middle style and middle colour rows.
				arrowSprites.drawFrame(graphics, 4, 113, 110 + rowSpacing * 3, 0);
				textRenderer.drawText(graphics, stringTable[0][92], secondLockX, secondLockY, 3);
			}
			if (!middleColorUnlocked[draftMiddleColor]) {
				arrowSprites.drawFrame(graphics, 4, 113, 110 + (rowSpacing << 2), 0);
				textRenderer.drawText(graphics, stringTable[0][92], secondLockX, secondLockY, 3);
			}
			arrowSprites.drawFrame(graphics, 9, 90, 295, 0);

			textRenderer.setPalette(cursorIndex == 2 ? 6 : 7);
			textRenderer.drawText(graphics, stringTable[0][122 + draftTopStyle], 61, 115, 3);
			textRenderer.setPalette(cursorIndex == 3 ? 6 : 7);
			textRenderer.drawText(graphics, stringTable[0][128 + draftTopColor], 61, 150, 3);
			textRenderer.setPalette(cursorIndex == 4 ? 6 : 7);
			// The base colour is shown as a 1-based number.
			textRenderer.drawText(graphics, stringTable[0][121] + " " + (draftBaseColor + 1), 61, 185, 3);
			textRenderer.setPalette(cursorIndex == 5 ? 6 : 7);
			textRenderer.drawText(graphics, stringTable[0][132 + draftMiddleStyle], 61, 220, 3);
			textRenderer.setPalette(cursorIndex == 6 ? 6 : 7);
			textRenderer.drawText(graphics, stringTable[0][138 + draftMiddleColor], 61, 255, 3);
			// The header title depends on which creation state is showing.
			paintHeader(graphics, 0, screenId == 17 ? 149 : 152);
		}

		if (cursorIndex == 0) {
			// The field background is repainted inside the clip so the old text is wiped before
			// the field is redrawn.
			graphics.setClip(30, 40, 110, 11);
			fillGradientRect(graphics, 25, 45, 190, 1, 16558413, 16768665, true);
			drawBorderAbove(25, 45, 215, 45, borderColorTop, 2, true);
			drawBorderBelow(25, 46, 215, 46, borderBottom, 2, true);
		} else if (cursorIndex == 1) {
			graphics.setClip(30, 70, 110, 11);
			fillGradientRect(graphics, 25, 75, 190, 1, 16558413, 16768665, true);
			drawBorderAbove(25, 75, 215, 75, borderColorTop, 2, true);
			drawBorderBelow(25, 76, 215, 76, borderBottom, 2, true);
		}
		graphics.setClip(0, 0, 240, 320);

		// first text field with blinking cursor
		textRenderer.setPalette(cursorIndex == 0 ? 6 : 7);
		if (cursorIndex == 0) {
			// frameCounter / 2 % 5 == 0 hides the cursor character for 2 frames out of every 10,
			// which makes it blink.
			if (nameChars[0] != ' ' && !nameCharCommitted) {
				textRenderer.drawText(graphics, "" + playerName.substring(0, nameCursor)
						+ (frameCounter / 2 % 5 == 0 ? "" : playerName.substring(nameCursor, nameCursor + 1)), 35, 55, 36);
			} else if (nameChars[0] != ' ' && nameCharCommitted) {
				// Once committed and with room left, the text is shown through the cursor,
				// followed by a blinking "_" at the next slot. At slot 9 or after a clear, the
				// character at the cursor blinks instead.
				if (firstLastKey != clearKeyCode && nameCursor < 9)
					textRenderer.drawText(graphics, "" + playerName.substring(0, nameCursor + 1)
							+ (frameCounter / 2 % 5 == 0 ? "" : "_"), 35, 55, 36);
				else
					textRenderer.drawText(graphics, "" + playerName.substring(0, nameCursor)
							+ (frameCounter / 2 % 5 == 0 ? "" : playerName.substring(nameCursor, nameCursor + 1)), 35, 55, 36);
			} else if (nameChars[0] == ' ') {
				// An empty field shows only the blinking underscore.
				textRenderer.drawText(graphics, frameCounter / 2 % 5 == 0 ? "" : "_", 35, 55, 36);
			}
		} else {
			textRenderer.drawText(graphics, "" + playerName, 35, 55, 36);
		}

		// second text field with blinking cursor
		textRenderer.setPalette(cursorIndex == 1 ? 6 : 7);
		if (cursorIndex == 1) {
			if (codeChars[0] != ' ' && !codeCharCommitted) {
				textRenderer.drawText(graphics, "" + codeField.substring(0, codeCursor)
						+ (frameCounter / 2 % 5 == 0 ? "" : codeField.substring(codeCursor, codeCursor + 1)), 35, 85, 36);
			} else if (codeChars[0] != ' ' && codeCharCommitted) {
				if (secondLastKey != clearKeyCode && codeCursor < 9)
					textRenderer.drawText(graphics, "" + codeField.substring(0, codeCursor + 1)
							+ (frameCounter / 2 % 5 == 0 ? "" : "_"), 35, 85, 36);
				else
					textRenderer.drawText(graphics, "" + codeField.substring(0, codeCursor)
							+ (frameCounter / 2 % 5 == 0 ? "" : codeField.substring(codeCursor, codeCursor + 1)), 35, 85, 36);
			} else if (codeChars[0] == ' ') {
				textRenderer.drawText(graphics, frameCounter / 2 % 5 == 0 ? "" : "_", 35, 85, 36);
			}
		} else {
			textRenderer.drawText(graphics, "" + codeField, 35, 85, 36);
		}

		if (cursorIndex > 1) {
			// Rows for items 2..6 are 35 pixels apart starting at y 108. The arrows move 0..3
			// pixels with frameCounter / 2 % 4.
			graphics.setClip(11, 108 + (cursorIndex - 2) * 35, 12, 14);
			fillGradientRect(graphics, 10, 95, 220, 203, 16558413, 16768665, true);
			arrowSprites.drawFrame(graphics, 10, 19 - frameCounter / 2 % 4, 115 + (cursorIndex - 2) * 35, 0);
			graphics.setClip(101, 108 + (cursorIndex - 2) * 35, 12, 14);
			fillGradientRect(graphics, 10, 95, 220, 203, 16558413, 16768665, true);
			arrowSprites.drawFrame(graphics, 11, 103 + frameCounter / 2 % 4, 115 + (cursorIndex - 2) * 35, 0);
		} else {
			if (cursorIndex > 1)
				return;
			// An empty field gets side arrows that bob horizontally. A field with text gets frame
			// 12, which bobs vertically.
			if (nameChars[0] == ' ' && cursorIndex == 0 || codeChars[0] == ' ' && cursorIndex == 1) {
				graphics.setClip(7, 38 + cursorIndex * 30, 15, 14);
				fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
				arrowSprites.drawFrame(graphics, 11, 15 - frameCounter / 2 % 4, 45 + cursorIndex * 30, 0);
				graphics.setClip(218, 38 + cursorIndex * 30, 15, 14);
				fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
				arrowSprites.drawFrame(graphics, 10, 225 + frameCounter / 2 % 4, 45 + cursorIndex * 30, 0);
			} else if (nameChars[0] != ' ' && cursorIndex == 0 || codeChars[0] != ' ' && cursorIndex == 1) {
				graphics.setClip(7, 38 + cursorIndex * 30, 15, 15);
				fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
				arrowSprites.drawFrame(graphics, 12, 15, 45 + cursorIndex * 30 - frameCounter / 2 % 4, 0);
				graphics.setClip(218, 38 + cursorIndex * 30, 15, 15);
				fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
				arrowSprites.drawFrame(graphics, 12, 225, 45 + cursorIndex * 30 - frameCounter / 2 % 4, 0);
			}
		}
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Clears multi-tap state and commit flags for both fields. Cursors and character buffers keep
	 * their contents.
	 */
	private static void resetInput() {
		lastKey = 0;
		firstLastKey = 0;
		secondLastKey = 0;
		nameKeyDigit = 0;
		nameCharIndex = 0;
		codeKeyDigit = 0;
		codeCharIndex = 0;
		idleStartTime = System.currentTimeMillis();
		nameCharCommitted = false;
		codeCharCommitted = false;
	}

	/**
	 * Takes back the points spent over the four stats, so that all 50 are free again.
	 */
	private static void resetStats() {
		strengthStat = timingStat = reachStat = guardStat = 0;
		statPointsSpent = 0;
	}

	/**
	 * Multi-tap entry for the first field. Only key codes 48..57, clearKeyCode and -8 are handled;
	 * any other key is ignored.
	 */
	private static void typeFirstField(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57 || keyCode == clearKeyCode || keyCode == -8) {
			if (keyCode == clearKeyCode || keyCode == -8) {
				// The current character is blanked only if it is already blank, still uncommitted,
				// or in the last slot. Otherwise the clear just uncommits it, which takes away the
				// trailing "_" slot shown by the painter.
				if (nameChars[nameCursor] == ' ' || !nameCharCommitted || nameCursor >= 9) {
					nameChars[nameCursor] = ' ';
					if (--nameCursor < 0) {
						nameCursor = 0;
						nameChars[0] = ' ';
					}
				}
				nameCharCommitted = false;
				currentTime = 0L;
				idleStartTime = System.currentTimeMillis();
				playerName = String.valueOf(nameChars);
				// After a clear, index -1 together with firstLastKey == clearKeyCode sends the
				// next digit down the cycling branch. There ++nameCharIndex gives 0, so the key's
				// first character overwrites the current slot without moving the cursor.
				nameCharIndex = -1;
				firstLastKey = clearKeyCode;
				needsRedraw = true;
				return;
			}

			// With an empty field the cursor starts at -1, so the advance below lands on slot 0.
			if (nameChars[0] == ' ')
				nameCursor = -1;

			nameKeyDigit = keyCode - 48;

			// A new key that does not follow a clear moves to the next slot and starts at that
			// key's first character.
			if (firstLastKey != keyCode && firstLastKey != clearKeyCode) {
				if (firstLastKey != keyCode) {
					nameCharIndex = 0;
					// The cursor stays in 0..9, so the field is ten characters and firstChars must
					// hold at least ten.
					if (++nameCursor > 9)
						nameCursor = 9;
				}
			} else if (currentTime - idleStartTime < 1500L || firstLastKey == clearKeyCode) {
				// The same key within 1500 ms of the last press, or the first key after a clear,
				// cycles the character in place and wraps to the key's first character.
				if (++nameCharIndex > keyChars[nameKeyDigit].length - 1)
					nameCharIndex = 0;
			} else if (firstLastKey == keyCode) {
				// The same key after the pause starts a new slot.
				nameCursor++;
				nameCharIndex = 0;
				if (nameCursor > 9)
					nameCursor = 9;
			}
			if (nameCursor < 0)
				nameCursor = 0;

			// The >= 0 guards keep every index non-negative, even if the clamps above are skipped.
			nameChars[nameCursor >= 0 ? nameCursor : 0] = keyChars[nameKeyDigit >= 0 ? nameKeyDigit : 0][nameCharIndex >= 0 ? nameCharIndex : 0];
			playerName = String.valueOf(nameChars);

			firstLastKey = keyCode;
			currentTime = 0L;
			idleStartTime = System.currentTimeMillis();
			nameCharCommitted = false;
		}
	}

	private static void typeSecondField(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57 || keyCode == clearKeyCode || keyCode == -8) {
			if (keyCode == clearKeyCode || keyCode == -8) {
				// Same rule as the first field: blank the slot only if it is blank, uncommitted or
				// last; otherwise only uncommit.
				if (codeChars[codeCursor] == ' ' || !codeCharCommitted || codeCursor >= 9) {
					codeChars[codeCursor] = ' ';
					if (--codeCursor < 0) {
						codeCursor = 0;
						codeChars[0] = ' ';
					}
				}
				codeCharCommitted = false;
				currentTime = 0L;
				idleStartTime = System.currentTimeMillis();
				codeField = String.valueOf(codeChars);
				// Index -1 with secondLastKey == clearKeyCode makes the next digit overwrite the
				// current slot with its first character.
				codeCharIndex = -1;
				secondLastKey = clearKeyCode;
				needsRedraw = true;
				return;
			}

			// An empty field starts at -1 so the first advance reaches slot 0.
			if (codeChars[0] == ' ')
				codeCursor = -1;

			codeKeyDigit = keyCode - 48;
			// A new key moves to the next slot. The same key within 1500 ms, or after a clear,
			// cycles in place. The same key after the pause starts a new slot.
			if (secondLastKey != keyCode && secondLastKey != clearKeyCode) {
				if (secondLastKey != keyCode) {
					codeCharIndex = 0;
					if (++codeCursor > 9)
						codeCursor = 9;
				}
			} else if (currentTime - idleStartTime < 1500L || secondLastKey == clearKeyCode) {
				if (++codeCharIndex > keyChars[codeKeyDigit].length - 1)
					codeCharIndex = 0;
			} else if (secondLastKey == keyCode) {
				codeCursor++;
				codeCharIndex = 0;
				if (codeCursor > 9)
					codeCursor = 9;
			}
			if (codeCursor < 0)
				codeCursor = 0;
			codeChars[codeCursor >= 0 ? codeCursor : 0] = keyChars[codeKeyDigit >= 0 ? codeKeyDigit : 0][codeCharIndex >= 0 ? codeCharIndex : 0];
			codeField = String.valueOf(codeChars);
			secondLastKey = keyCode;
			currentTime = 0L;
			idleStartTime = System.currentTimeMillis();
			codeCharCommitted = false;
		}
	}

	private static void drawStatPointsScreen() {
		if (needsRedraw) {
			graphics.setClip(0, 0, 240, 320);
			fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
			textRenderer.setPalette(4);
			for (int i2 = 0; i2 <= 1; i2++)
				textRenderer.drawText(graphics, stringTable[0][i2 + 54], 30, 35 + i2 * 30, 6);

			textRenderer.setPalette(7);
			textRenderer.drawText(graphics, "" + playerName, 35, 55, 36);
			textRenderer.drawText(graphics, "" + codeField, 35, 85, 36);
			fillGradientRect(graphics, 10, 95, 220, 203, 16558413, 16768665, true);
			drawBorderAbove(10, 95, 230, 95, borderColorTop, 2, true);
			drawBorderBelow(10, 298, 230, 298, borderBottom, 2, true);
			textRenderer.setPalette(6);
			// 50 - pointsSpent is the number of points left to distribute.
			textRenderer.drawText(graphics, (50 - statPointsSpent) + " " + stringTable[0][148], 120, 140, 3);
			textRenderer.setPalette(7);
			// The left end cap changes once all points are used up; the right cap changes while
			// none are spent.
			if (50 - statPointsSpent > 0)
				barSprite.drawFrame(graphics, 2, 24, 120, 0);
			else
				barSprite.drawFrame(graphics, 4, 36, 120, 1);

			for (int i3 = 36; i3 < 204; i3 += 12)
				barSprite.drawFrame(graphics, 5, i3, 120, 0);

			// Remaining points are scaled onto the 168-pixel track in fixed point with 7
			// fractional bits. With pointsSpent 0: (49 << 7) / 48 = 130, 168 * 130 >> 7 = 170
			// columns. With 48 it is 2 columns. With 50 it is negative, so nothing is drawn.
			for (int j3 = 36; j3 < 36 + (168 * ((48 - statPointsSpent + 1 << 7) / 48) >> 7); j3++)
				barSprite.drawFrame(graphics, 3, j3, 120, 0);

			if (50 - statPointsSpent == 50)
				barSprite.drawFrame(graphics, 2, 216, 120, 1);
			else
				barSprite.drawFrame(graphics, 4, 204, 120, 0);
			textRenderer.setPalette(4);
			textRenderer.drawText(graphics, stringTable[0][245], 120, 105, 3);
			for (int k3 = 0; k3 <= 3; k3++) {
				if (cursorIndex == k3)
					textRenderer.setPalette(6);
				else
					textRenderer.setPalette(7);
				textRenderer.drawText(graphics, stringTable[0][k3 + 246], 120, 165 + k3 * 35 + 15, 3);
				textRenderer.setPalette(4);
				textRenderer.drawText(graphics, stringTable[0][k3 + 59], 15, 165 + k3 * 35, 6);
			}

			graphics.setClip(150, 20, 68, 66);
			fillGradientRect(graphics, 150, 20, 67, 65, 16558413, 16768665, false);
			lookBaseSprite.setPalette(lookBaseColor);
			lookBaseSprite.drawFrame(graphics, 0, 140, 86, 0);
			lookTopSprite.setPalette(lookTopColor);
			lookTopSprite.drawFrame(graphics, lookTopStyle, 140, 86, 0);
			graphics.setColor(0xffffff);
			graphics.drawRect(150, 20, 67, 65);
			graphics.setClip(0, 0, 240, 320);

			if (cursorIndex == 0)
				textRenderer.setPalette(6);
			else
				textRenderer.setPalette(7);
			textRenderer.drawText(graphics, "" + strengthStat, 198, 165, 10);
			textRenderer.drawText(graphics, stringTable[3][22], 198, 165, 6);

			if (cursorIndex == 1)
				textRenderer.setPalette(6);
			else
				textRenderer.setPalette(7);
			textRenderer.drawText(graphics, "" + timingStat, 198, 200, 10);
			textRenderer.drawText(graphics, stringTable[3][22], 198, 200, 6);

			if (cursorIndex == 2)
				textRenderer.setPalette(6);
			else
				textRenderer.setPalette(7);
			textRenderer.drawText(graphics, "" + reachStat, 198, 235, 10);
			textRenderer.drawText(graphics, stringTable[3][22], 198, 235, 6);

			if (cursorIndex == 3)
				textRenderer.setPalette(6);
			else
				textRenderer.setPalette(7);
			textRenderer.drawText(graphics, "" + guardStat, 198, 270, 10);
			textRenderer.drawText(graphics, stringTable[3][22], 198, 270, 6);

			graphics.setColor(0x0000ff);
			graphics.drawRect(101, 158, 60, 10);
			// The end caps switch frames at the limits 0 and 100.
			if (strengthStat == 0)
				barSprite.drawFrame(graphics, 1, 95, 158, 0);
			else
				barSprite.drawFrame(graphics, 0, 95, 158, 0);

			fillColorRect(0x993399, 102, 159, 60, 9);
			// The fill width maps stat 1..100 onto 0..60 pixels. Stat 50 gives 60 * 49 / 99 = 29.
			// Stat 0 gives -60 / 99, which truncates to 0.
			fillColorRect(0xff9900, 102, 159, 60 * (strengthStat - 1) / 99, 9);
			if (strengthStat == 100)
				barSprite.drawFrame(graphics, 0, 166, 158, 1);
			else
				barSprite.drawFrame(graphics, 1, 166, 158, 1);

			graphics.setColor(0x0000ff);
			graphics.drawRect(101, 193, 60, 10);
			if (timingStat == 0)
				barSprite.drawFrame(graphics, 1, 95, 193, 0);
			else
				barSprite.drawFrame(graphics, 0, 95, 193, 0);

			fillColorRect(0x993399, 102, 194, 60, 9);
			fillColorRect(0xff9900, 102, 194, 60 * (timingStat - 1) / 99, 9);
			if (timingStat == 100)
				barSprite.drawFrame(graphics, 0, 166, 193, 1);
			else
				barSprite.drawFrame(graphics, 1, 166, 193, 1);

			graphics.setColor(0x0000ff);
			graphics.drawRect(101, 228, 60, 10);
			if (reachStat == 0)
				barSprite.drawFrame(graphics, 1, 95, 228, 0);
			else
				barSprite.drawFrame(graphics, 0, 95, 228, 0);

			fillColorRect(0x993399, 102, 229, 60, 9);
			fillColorRect(0xff9900, 102, 229, 60 * (reachStat - 1) / 99, 9);
			if (reachStat == 100)
				barSprite.drawFrame(graphics, 0, 166, 228, 1);
			else
				barSprite.drawFrame(graphics, 1, 166, 228, 1);

			graphics.setColor(0x0000ff);
			graphics.drawRect(101, 263, 60, 10);
			if (guardStat == 0)
				barSprite.drawFrame(graphics, 1, 95, 263, 0);
			else
				barSprite.drawFrame(graphics, 0, 95, 263, 0);

			fillColorRect(0x993399, 102, 264, 60, 9);
			fillColorRect(0xff9900, 102, 264, 60 * (guardStat - 1) / 99, 9);
			if (guardStat == 100)
				barSprite.drawFrame(graphics, 0, 166, 263, 1);
			else
				barSprite.drawFrame(graphics, 1, 166, 263, 1);

			paintHeader(graphics, 0, 149);
			setLabels(97, 101);
		}

		// Stat rows are 35 pixels apart starting at y 156. Only the arrow clips are repainted each
		// frame.
		graphics.setClip(83, 156 + 35 * cursorIndex, 11, 14);
		fillGradientRect(graphics, 10, 95, 220, 203, 16558413, 16768665, true);
		arrowSprites.drawFrame(graphics, 10, 91 - frameCounter / 2 % 4, 163 + 35 * cursorIndex, 0);
		graphics.setClip(166, 156 + 35 * cursorIndex, 11, 14);
		fillGradientRect(graphics, 10, 95, 220, 203, 16558413, 16768665, true);
		arrowSprites.drawFrame(graphics, 11, 169 + frameCounter / 2 % 4, 163 + 35 * cursorIndex, 0);
		graphics.setClip(0, 0, 240, 320);
	}
}
