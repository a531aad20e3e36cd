import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * A full-screen MIDP canvas that also serves as the Runnable for its own game thread. Almost all
 * state is static and shared by every instance. Each construction reloads the data file and starts
 * another thread.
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
  private static boolean loaded = false;
  public static final int[] keyBitMasks = {3840, 2816, 3072, -128, 1664, -3328, -384, 3200, 0};
  public static final int[] tileMasks = {8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024};
  public static final int[] offsetTable = {0, 2432, 0, 0};

  static final int[][] layoutTable = {{7, 3, 3, 0, 3, 3, 13, 0, 23, 0, 1}, {6, 1, 4, 0, 5, 3, 15, 1, 21, 1, 0}, {5, 2, 5, 0, 0, 3, 8, 2, 20, 2, 0}, {4, 1, 6, 0, 6, 3, 10, 3, 20, 0, 1}, {3, 3, 7, 1, 4, 3, 12, 4, 21, 2, 0}, {2, 2, 8, 0, 0, 3, 11, 5, 22, 1, 1}, {1, 3, 9, 0, 1, 3, 14, 6, 22, 0, 1}, {0, 0, 0, 0, 0, 3, 9, 7, 24, 0, 1}};
  private static int[] sideOffsets = {0, 1, 1, 0, 2, 0};
  private static int[][] positionTable = {{50, 70, 10, 40, 110, 40, 144, 162, 28, 6, 82, 123, 45, 75, 140, 80, 173, 220, 110, 103, 131, 113, 150, 65, 128, 172, 88, 64, 135, 68, 45, 170, 60, 148, 226}, {28, 60, 26, 12, 117, 35, 133, 130, 80, 214, 60, 105, 50, 50, 145, 60, 160, 190, 83, 112, 104, 122, 123, 74, 101, 145, 97, 35, 120, 67, 20, 175, 40, 135, 200}, {20, 33, 170, 20, 63, 100, 160, 145, 28, 5, 35, 73, 195, 60, 85, 132, 193, 200, 50, 100, 32, 130, 51, 82, 30, 72, 105, 20, 82, 164, 70, 65, 140, 152, 210}, {130, 63, 82, 140, 170, 190, 185, 70, 8, 5, 137, 115, 93, 185, 200, 225, 208, 110, 112, 100, 52, 108, 72, 60, 49, 93, 83, 153, 53, 75, 135, 175, 232, 152, 115}, {80, 66, 25, 35, 80, 190, 162, 100, 66, 5, 85, 115, 45, 72, 120, 235, 190, 160, 103, 150, 85, 180, 104, 133, 82, 126, 155, 110, 72, 25, 78, 140, 200, 152, 165}};
  private static int[][] statTable = {{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92}, {62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93}, {64, 171, 90, 57, 89}, {66, 172, 90, 59, 90}};

  private static int[][] itemTable = {{68, 163}, {99, 137}, {210, 115}, {317, 159}, {396, 186}};
  private static int[] cursorPos = {1, 1, 0, 2, 2, 1, 1, 2, 0, 2, 1, 3, 2, 2, 0, 1, 1, 3, 2, 2, 1, 2, 0, 3, 1, 2, 2, 3, 1, 3, 0, 1, 1, 2, 2, 2, 1, 2, 0, 3, 1, 2, 2, 2, 0, 2, 1, 1, 0, 3};
  private static int[] bonusIds = {3, 0, 0, 2, 4, 2, 0, 2, 0, 5, 0, 0, 0, 0, 6, 2, 0, 0, 0, 3, 0, 0, 4, 0, 0, 0, 6, 0, 0, 0, 5, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 6, 0, 0, 0, 0, 5, 0, 0, 0, 0, 7};
  private static int[] frameBounds = {1, 2, 2, 3, 1, 3, 2, 4, 1, 4, 3, 5, 2, 5, 1, 6, 3, 4, 4, 6, 1, 5, 2, 6, 4, 5, 3, 6, 2, 3, 1, 7, 2, 7, 2, 3, 1, 3, 2, 4, 1, 4, 3, 5, 2, 5, 1, 6, 3, 4, 4, 6, 1, 5, 2, 6, 4, 5, 3, 6, 2, 3, 1, 7, 1, 2, 3, 5, 1, 3, 4, 6, 1, 4, 5, 6, 2, 5, 1, 6, 3, 4, 2, 4, 1, 5, 2, 6, 2, 7, 3, 6, 4, 7, 4, 5, 3, 7, 5, 6, 5, 7, 6, 7};
  static final int[] barValues = {40, 40, 40, 40, 20, 40, 60, 40, 40, 20, 40, 60, 60, 20, 40, 40, 20, 40, 40, 60, 40, 60, 40, 20, 60, 40, 20, 40, 80, 40, 20, 20};
  static final int[] levelCaps = {20, 20, 20, 20, 0, 20, 40, 20, 0, 40, 20, 20, 20, 20, 40, 0, 20, 40, 40, 0, 20, 40, 40, 20, 40, 40, 20, 20, 40, 40, 40, 40};
  private static int[][] animTable = {{150, 1000, 3500, 5500}, {200, 700, 1500, 3000, 4500, 6000}, {500, 4000, 10000, 30000}, {50, 500, 1500, 5000}};
  private static int[] scrollOffsets = {-80, -240};
  static final int[][] groundRows = {{60, 20, 60, 20, 60, 20, 50, 15}, {70, 20, 70, 20, 70, 20, 60, 25}, {80, 20, 80, 20, 80, 20, 80, 15}};
  static final int[][] jumpTable = {{80, 5}, {85, 5}, {90, 10}};
  static final int[][] dirUp = {{15, 20, 25, -5, 25, -5}, {25, 20, 20, -5, 20, -5}, {35, 15, 15, -5, 15, -5}};
  static final int[][] gravityTable = {{15, 15, 10, 10, 20, 10, 10, -5}, {30, 15, 20, 15, 30, 10, 5, -4}, {45, 15, 35, 15, 40, 10, 1, 0}};
  private static int[][] cellGrid = {{8, -4}, {7, -4}, {6, -5}};
  static final int[] speedTable = {20, 25, 20, -15, 20, -10};
  static final int[] damageTable = {30, -25};
  static final int[] scoreTable = {60, 30, 30, 40, 60, 30};
  static final int[] speedTable2 = {60, 30, 30, 40, 60, 30};
  static final int[] spawnSteps = {10, 20, 40, 20};
  static final int[] damageTable2 = {60, 30, 60, 30, 20, -15, 60, 30};
  static int screenId = -1;
  private static int screen = 0;
  private static int lastScreen;
  static int subState;
  static int animFrame = 0;
  private static int lastChoice;
  private static int progress = 0;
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
  private static boolean firstFieldDirty;
  private static boolean codeHintShown = false;
  private static boolean canConfirm;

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
  private static Image backBuffer = null;
  private static Image bottomImage = null;
  private static Image[] cellImages = null;
  private static Marker[] sparkFx = null;
  private static Marker playerSprite = null;
  private static int comboStep = -1;
  private static int comboTimer = 0;
  private static boolean active = false;
  static Marker[] actorSlots = null;
  private static Marker[] drawOrder = null;
  private static Sprite digitFont = null;
  private static int dropX = 0;
  private static int digitHeight = 0;
  private static int flagCount = 0;
  private static int p0Value = 0;
  private static int p1Value = 0;
  private static boolean meterDone = false;
  private static boolean crashed;
  private static int[][] sparks = (int[][])null;
  private static Image[] spriteImages = null;
  static  boolean effectActive = false;
  static  int effectEnd = 0;
  private static boolean flagZ = false;
  private static boolean flagA;


  static Actor[] units = null;
  static Ball ball = null;
  private static int cursorOffset = 0;
  private static int offsetX = 0;
  private static int offsetY = 0;
  static int[] pendingEvent = null;
  static boolean autoPlay = false;
  static int aiState = 0;
  static int aiRoll = 0;
  static int accentIndex = 0;
  static int aiDelay = 0;
  private static boolean scored = false;
  private static boolean penalized = false;
  private static int countdown = 0;
  static int ballX = 0;
  static int ballY = 0;
  private static boolean dirUp2;
  private static int[] setScores;
  private static int maxLaps = 0;
  private static int funds = 0;
  private static int[] playerFlags;
  private static int mode2 = 0;
  static boolean inMenuOverlay = false;
  static int spawnKind = 0;
  private static int frameCounter3 = 0;
  private static int subCounter = 0;
  static int phase = 0;
  private static int[] stripeColors;
  static  boolean dropping = false;
  static int selectedOption = 0;
  static int lineSpacing = 0;
  static int markerMode = 0;
  /**
   * One entry per player slot. This array and activePlayers both have four entries.
   */
  private static int[] bonusPoints = new int [4];
  private static int[] activePlayers = new int [4];
  static int currentSide = 0;
  static int[] ballOwner = null;
  static int rank = 0;
  static int ballHeight = 0;
  static int hitFlag = 0;
  static int attackMode = 0;
  static int lastSide = 0;
  static int changeTarget;
  static int ballSide;
  static boolean pitStop = false;
  static int activeCar;
  static int gate = 0;
  private static int lapDelta = 0;
  static int lastBoundary;
  static boolean flagG5 = false;
  static boolean flagH5 = false;
  static  boolean flagI5 = false;
  static boolean flagJ5 = false;
  static int frameCounter = 0;
  private static boolean dialogOpen = false;

  private static int[] actionSlots = null;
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
  private static boolean flagG2 = false;
  static boolean hasSave = true;
  private static boolean hintsEnabled = true;
  private static int playerScore = 0;
  private static int levelIndex = 0;
  private static boolean bonusActive;
  private static boolean bonusDone = false;
  static int bonusLevel = 0;
  static int laneLevel = 0;
  static int activeSlot = -1;
  private static int comboCount = 0;
  private static int penaltyCount = 0;
  private static int hitCount = 0;
  private static int coinCount = 0;
  private static int keyCount = 0;
  private static int ammoCount = 0;
  private static int counterM = 0;
  private static int cluesUsed = 0;
  private static int easyWins = 0;
  private static int hudLevel = 0;
  private static int distance = 0;
  private static int extraWins = 0;
  private static int boost = 0;
  private static int dribbleStat = 0;
  private static int defenseStat = 0;
  private static int shotStat = 0;
  private static int agilityStat = 0;
  private static int changeProgress = 0;
  private static String playerName;
  private static String codeField = null;
  static int clearedLevel = 0;
  static int bestLevel = 0;
  static int clearedRound = 0;
  private static int backupX = 0;
  private static int backupY = 0;
  private static int backupZ = 0;
  /**
   * The choice-enable arrays differ in length (6, 4, 6, 8), so each must be indexed only within
   * its own size.
   */
  private static boolean[] choiceOneEnabled = new boolean[6];
  private static boolean[] unlockedCharms = new boolean [4];
  private static boolean[] choiceThreeEnabled = new boolean [6];
  private static boolean[] choiceFourEnabled = new boolean [8];
  private static boolean[] itemsE = new boolean [4];
  static int gameState = 0;
  private static boolean[] activeSlots = new boolean [3];
  private static boolean[] playerAvailable = new boolean [8];
  private static boolean[] badgeFlags = new boolean [8];
  private static int completedCount = 0;
  private static int tabCount = 0;
  private static boolean flagK2 = false;
  private static boolean flagL2 = false;
  private static boolean fireHeld = false;
  private static boolean flagN2 = false;
  private static int[] slotProgress = new int [9];
  private static int bgIndex = 0;
  private static int[][] board = null;
  private static int coinsTotal = 0;
  private static int choiceOne = 0;
  private static int choiceTwo = 0;
  private static int choiceThree = 0;
  private static int choiceFour = 0;
  private static int hitsJ = 0;
  private static int bonusPointer = 0;
  private static int bonusValue = 0;
  private static int moveCount = 0;
  private static int letterboxSize = 0;
  private static int pressTimer = 0;
  private static int cooldown = 0;
  private static int sceneIndex = 0;
  private static int menuChoice = 0;
  private static boolean flagO2 = false;
  private static int animCode = 0;
  private static int barFillX = 0;
  private static int barDir = 0;
  private static boolean flagP = false;
  private static int clockBase = 0;
  private static int logWriteIndex = 0;
  private static int clockEnd = 0;
  private static boolean clockRunning = false;
  private static int clockTicks = 0;
  private static short[][] collisionMap = (short[][])null;
  private static int hintMode;
  static int lastHitTick;
  private static int animTicks = 0;
  static int pendingMode = 0;
  static int roundIndex;
  private static boolean[] keyHeld = null;
  private static boolean allPartsDone = false;
  static boolean flagO4 = false;
  private static boolean flagS = false;
  static int frameCounter2 = 0;
  static int rallyTicks;
  private static int[][] posGrid = (int[][])null;
  private static int[][] gridPoints = (int[][])null;
  private static int[] curPos = (int[])null;
  private static int[] spawnY = (int[])null;
  private static int animTimer = 0;
  private static int spawnOffset = 0;
  private static boolean inSkillsScreen = false;
  private static int selectedPlayer = 0;
  private static int selectedRow;
  private static boolean flagU;
  static int lockZone = 1900;
  static int lockPixels = 528;
  static int baseX = 1950;
  static int baseY = 975;
  static int distLimit = 6;
  private static int spotX;
  private static int spotY;
  static int zoneIndex;
  private static int zoneTimer;
  static boolean zoneLocked;
  private static boolean sceneLoaded;
  private static boolean scenePaused;
  private static boolean sceneEnded;
  private static boolean sceneSkipped;
  private static boolean sceneFading;
  private static boolean[] levelUnlocked;
  private static boolean[] levelCleared;
  private static int messageIndex;
  private static String messageText;
  private static int messageTimer;

  private static int[] laneSpeeds = { 1, 2, 5, 8, 9, 10, 11, 12 };
  private long frameStartTime;
  private long frameEndTime;
  static int messageY = 83;
  private static boolean paintPending;
  private static int paintX;
  private static int paintY;
  private static Graphics offscreenGraphics;
  private static int slideX = 0;
  private static int slideTicks = 0;
  private static int slideDir = 1;
  static CharFont dataLoader;
  /**
   * The arguments are the MIDP constants for the system face, plain style and small size.
   */
  private static Font systemFont = Font.getFont(0, 0, 8);
  private static Image splashImage;
  private static boolean splashShown;
  private static GameData gameData = new GameData();
  private static long splashStartTime;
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
  private static byte[][] langData = new byte[4][];
  private static short[][] langOffsets = new short[4][];
  private static String[][] langStrings = new String[4][];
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
  private static boolean inputActive;
  private static boolean inputDone;
  private static int[] inputKeys;
  private static int inputX;
  private static int inputY;
  private static int inputLength;
  private static int inputCursor;
  private static int inputKey;
  private static int inputRepeat;
  private static int entryLeft = 20;
  private static int entryGap = 6;
  private static int entryTop = 175;
  private static int entryWidth = 110;
  private static int entryBottom = 180;
  private static int entryRight = 210;
  // Characters cycled through by each numeric key.
  private static char[][] keypadChars = {{'0'}, {'1', '_'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
  private static int lastKey = -7;
  private static int keyPressCount;
  private static int charIndex;
  private static long lastKeyTime;
  private static long cursorBlinkTime;
  /**
   * The name buffer holds at most 10 characters.
   */
  private static char[] nameChars = new char[10];
  private static int nameLength;
  private static int nameCursor;
  private static int nameScroll;
  /**
   * The code buffer holds at most 10 characters.
   */
  private static char[] codeChars = new char[10];
  private static int codeLength;
  private static int codeCursor;
  private static int codeScroll;
  private static int dialogX = 90;
  private static int dialogY = 132;
  private static int dialogWidth = 130;
  private static int dialogHeight = 80;
  /**
   * Static fields initialise in textual order, so the four dialog fields above already hold their
   * values. Here 90 + 130 / 2 = 155.
   */
  private static int dialogCenterX = dialogX + dialogWidth / 2;
  /**
   * Here 132 + 80 / 2 + 15 = 187, which is 15 pixels below the dialog's vertical middle.
   */
  private static int dialogCenterY = dialogY + dialogHeight / 2 + 15;
  private static int dialogTextX = 65;
  private static int dialogTextY = 75;
  private static int popupX;
  private static int popupY;
  private static int popupWidth;
  private static int popupHeight;
  private static int popupTimer;
  private static int popupStep;
  private static int levelForMap;
  private static int shotTime;
  private static boolean aimReady;
  private static Image creditsImage;
  private static boolean forcedScript = false;
  private static boolean scriptActive = false;
  private static boolean hasNewCell = false;
  private static boolean boardReady = false;
  private static boolean isConfirmPage;
  private static int titleIndex;
  private static int labelX = 120;
  private static int labelY = 27;
  private static int valueX = 120;
  private static int valueY = 305;
  private static int arrowLeftX = 10;
  private static int arrowRightX = 230;
  private static int arrowY = 150;
  private static boolean hasExtraLevel;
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
      // root. A missing resource yields null, and the available() call below then throws; the
      // catch block handles that.
      fileStream = "".getClass().getResourceAsStream("/FL12");
      dataLoader = new CharFont();
      InputStream stream = fileStream;

      byte[] data = new byte[stream.available()];
      stream.read(data);
      // This is reached only when the stream opened and the read returned without throwing.
      // Otherwise dataLoader exists but has been given no data.
      dataLoader.loadData(data);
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
    loaded = true;

    // Full-screen mode is requested before the game thread starts and before the first screen
    // change, so later width and height queries report the full-screen size.
    setFullScreenMode(true);
    (gameThread = new Thread(this)).start();

    // The game thread is already running by this point, so run() may execute before or during this
    // first screen change.
    changeScreen(1);
  }
}
