import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also runs the game loop on its own thread. All state is static, so there is one game
 * per VM. Each tick handles the keys pressed since the last tick (keyState) and those still down
 * (heldKeys), updates the screen named by screenId, repaints, then waits out frameDelay.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Main loop control
    private static boolean running;

    /**
     * courtHeights[2] is the height below which a falling ball stops counting as high.
     * courtHeights[3] is also the value netState takes when a ball gets past a block.
     */
    public static final int[] courtOffsets = {3840, 2816, 3072, -128, 1664, -3328, -384, 3200, 0};
    public static final int[] courtHeights = {8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024};
    private static int[][] statTable = {{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92},
            {62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93}, {64, 171, 90, 57, 89},
            {66, 172, 90, 59, 90}};
    private static int[][] itemTable;
    /**
     * Pairs per career stage: level at 2i, required score at 2i + 1.
     */
    private static int[] stageTable;
    private static int[] valueTable;
    static final int[] rowTable;
    static final int[] columnTable;
    private static int[][] priceTable;
    private static int[] scrollOffsets;
    static final int[][] spawnTable;
    static final int[][] moveTable;
    static final int[][] hitTable;
    private static int[][] cellGrid;
    static final int[] speedTable;
    static final int[] aiChance;
    static final int[] damageTable;
    static final int[] scoreTable;

    // Screens
    static int screenId;
    private static int activeScreen;
    private static int lastScreen;
    static int subState;
    static int pendingStage;
    private static int lastChoice;
    static int actionDeadline;
    static boolean inBackground;
    private static boolean needsRedraw;
    private static final Random random;
    private static int selectedIndex;
    static int cursorIndex;
    private static int buttonIndex;
    private static boolean introShown;
    private static boolean soundReady;
    private static boolean resumePending;

    // Graphics
    private static Sprite splashSprite;
    private static Sprite backgroundSprite;
    private static Sprite lifeSprite;
    static Sprite ballSprites;
    private static Sprite barSprite;
    private static Sprite buttonSprites;
    private static Sprite arrowSprite;
    private static Sprite headerFrame;
    private static Image bottomImage;
    private static Marker playerSprite;
    private static int comboStep;
    private static int comboTimer;
    private static boolean queueEmpty;
    static Marker[] actorSlots;
    private static Sprite fontSprite;
    private static int goalSlide;
    private static int goalDropY;
    private static int goalDropSpeed;
    private static boolean goalSlideDone;
    private static boolean goalCounted;
    private static int[][] sparks;
    static boolean effectActive;
    static int effectEnd;
    private static boolean skipAllowed;
    private static boolean targetReached;

    // Match
    static Actor[] units;
    static Ball ball;
    private static int cursorOffset;
    private static int offsetX;
    private static int replayOffset;
    /**
     * Three camera focus slots: a negative value is unused, 0 to 3 is a player, 4 is the ball.
     * Slot 0 has the highest priority.
     */
    static int[] focusTargets;
    static boolean ballHigh;
    static int serveState;
    static int serveSide;
    static int serveTimer;
    /**
     * Serve power, kept between 1 and 10 while it swings.
     */
    static int serveMeter;
    private static boolean serveHit;
    private static int serveTicks;
    private static boolean serveMeterRising;
    /**
     * Points per side for the current set. pointsToWin can grow up to pointsCap.
     */
    private static int[] points;
    private static int pointsToWin;
    private static int pointsCap;
    private static int[] setsWon;
    private static int setsPlayed;
    static boolean flashActive;
    static int slowMotionKind;
    static int flashFrames;
    static boolean ghostTrail;
    static int ghostPattern;
    static int ghostSpacing;
    static int ghostTimer;
    private static int[] teamPicks;
    static int servingSide;
    /**
     * Index of the serving player for each side.
     */
    static int[] servers;
    static int lastShot;
    static int hitFlag;
    static int touchStage;
    static int lastHitter;
    static int designatedPlayer;
    static int ballSide;
    static boolean rallyEnded;
    static int hitterIndex;
    static int outChance;
    static int netState;
    static boolean hittingNet;
    static boolean netTouched;
    static boolean quickSet;
    static boolean fastBreak;
    /**
     * Tick count, held while dialogOpen. Deadlines compare against it with ==.
     */
    static int frameCounter;
    private static boolean dialogOpen;
    /**
     * Three-slot message queue, -1 for empty, head in slot 0.
     */
    private static int[] actionSlots;
    private static int comboCode;
    private static boolean alertShown;
    static int stallTicks;
    static int endDelay;
    private static int idleStart;
    static boolean autoHit;
    static int spikerIndex;
    static boolean slowMotion;
    static int slowMotionTicks;
    static int mode;
    private static boolean creditsReturn;
    static boolean vibrationOn;
    private static boolean hintsEnabled;
    private static int statTotal;
    private static int currentLevel;
    private static boolean storyMode;
    static int difficulty;
    static int courtChoice;
    static int careerProgress;
    private static int stageIndex;
    private static int stageScore;
    private static int money;
    private static int bonusMoney;
    private static int selectedCharacter;
    private static int dribbleStat;
    private static int defenseStat;
    private static int shotStat;
    private static int agilityStat;
    private static int energy;
    static int gearHead;
    static int gearBody;
    static int gearFeet;
    private static int pendingGearHead;
    private static int pendingGearBody;
    private static int pendingGearFeet;
    private static boolean[] ownedShots;
    private static boolean[] ownedSkills;
    private static boolean[] ownedMoves;
    private static boolean[] ownedGear;
    static int gameState;
    private static boolean[] unlockedLevels;
    private static boolean[] playerAvailable;
    private static boolean energyRestored;
    private static boolean lessonShown;
    private static boolean lessonDone;
    private static boolean gearChanged;
    private static int saveCount;
    private static int setupStep;
    private static int setupTeam;
    private static int setupCourt;
    private static int setupRival;
    private static int setupLevel;
    private static int endingType;
    private static int restFade;
    private static int restTicks;
    private static int inputDelay;
    private static int submenu;
    private static int menuRow;
    private static boolean submenuOpen;
    private static int animCode;
    private static int bannerX;
    private static int bannerTicks;
    private static boolean bannerVisible;
    private static int replayStart;
    private static int replayEnd;
    private static int replayFrame;
    private static boolean replayManual;
    private static int replayTicks;
    /**
     * Ring of 70 logged frames. Column 57 holds the camera offset.
     */
    private static short[][] replayLog;
    static int stepStartTick;
    private static int animTicks;
    static int tutorialPrompt;
    static int tutorialTries;
    private static boolean allPartsDone;
    static boolean tutorialIntro;
    private static boolean tutorialFrozen;
    static int shotResult;
    static int idleTicks;
    private static int[][] curtainPos;
    private static int[][] curtainTarget;
    private static int[] barPos;
    private static int[] barTarget;
    private static int endTicks;
    private static int scrollSpeed;
    private static boolean debugPause;
    private static boolean debugFreeze;
    static int netGap;
    static int spikeLimit;
    private static int hitFlashTicks;
    /**
     * Last typed digits, four bits per digit, newest in the low bits.
     */
    private static int keyBuffer;
    /**
     * Set by a typed code. Enables the debug pause and freeze keys in a match.
     */
    static boolean cheatEnabled;
    private static boolean cardPicked;
    private static boolean cardHeld;
    private static boolean cardLocked;
    private static int shopCursor;

    /**
     * Game loop. It runs until running is cleared, then destroys the app. An exception in a
     * screen's update is caught and printed so the loop continues. Repainting happens every tick,
     * even after such an exception.
     */
    public final void run() {
        while (running) {
            // No update, repaint or sleep happens while wasHidden is set. The loop keeps cycling
            // until it clears or running goes false.
            if (!wasHidden) {
                frameStart = System.currentTimeMillis();
                try {
                    // frameCounter stops while a dialog is open. Every schedule that compares
                    // against it by equality (actionDeadline, stepStartTick, effectEnd, shotTime)
                    // freezes along with it instead of firing late or being skipped.
                    if (!dialogOpen) {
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
                            splashData = null;
                            // The splash stays for 5000 ms. The resource pack's buffers are then
                            // dropped and its stream closed before screen 3 is entered, with a
                            // collection on either side so the memory is free while the next
                            // screen loads.
                            if (System.currentTimeMillis() - splashStart > 5000L) {
                                ResourcePack pack = resources;
                                pack.data = null;
                                pack.index = null;
                                pack.stream.close();
                                pack.stream = null;
                                System.gc();
                                resources = null;
                                enterScreen(3);
                                System.gc();
                            }
                            break;
                        case 3:
                            splashSprite.setup(0, 0, -1, -1);
                            changeScreen(4);
                            break;
                        case 4:
                            if ((keyState & 0x4020) != 0) {
                                changeScreen(8);
                            }
                            break;
                        case 5:
                            updateIntro();
                            break;
                        case 8:
                            // Main menu
                            switch (lastChoice) {
                                case 42:
                                    handleActionKeys();
                                    break screens;
                                default: {
                                    boolean animDone = true;
                                    exitRequested = false;
                                    if (!ready) {
                                        if ((keyState & 0xc020) != 0) {
                                            Sprite.flush();
                                            if (musicOn) {
                                                playMusic(24);
                                            }
                                            // The action depends on the item id, not its position
                                            // in the list.
                                            if (itemIds[selectedIndex] == 1) {
                                                mode = 0;
                                                activeScreen = 18;
                                            } else if (itemIds[selectedIndex] == 2) {
                                                mode = 1;
                                                activeScreen = 15;
                                            } else if (itemIds[selectedIndex] == 5) {
                                                if (saveCount > 0) {
                                                    lastChoice = 0;
                                                    activeScreen = 36;
                                                }
                                            } else if (itemIds[selectedIndex] == 8) {
                                                activeScreen = 46;
                                            } else if (itemIds[selectedIndex] == 9) {
                                                activeScreen = 28;
                                            } else if (itemIds[selectedIndex] == 10) {
                                                activeScreen = 29;
                                            } else if (itemIds[selectedIndex] == 11) {
                                                activeScreen = 37;
                                            } else if (itemIds[selectedIndex] == 12) {
                                                buttonIndex = 1;
                                                lastChoice = 42;
                                                setLabels(100, 101);
                                                needsRedraw = true;
                                            }
                                            // Item 12, which opens the confirmation handled under
                                            // lastChoice 42, and item 5 without a save do not
                                            // start the leave animation. Every other item sets
                                            // ready, which blocks further menu input, and slides
                                            // the title to 240 before the screen change.
                                            if (itemIds[selectedIndex] != 12
                                                    && (itemIds[selectedIndex] != 5 || saveCount > 0)) {
                                                ready = true;
                                                titleSlideTarget = 240;
                                            }
                                        } else if ((keyState & 0x404) != 0) {
                                            playMusic(23);
                                            // Wraps from the first item to the last. When there is
                                            // no save (saveCount <= 0), item 5 is passed over by
                                            // one further step.
                                            if (--selectedIndex < 0) {
                                                selectedIndex = itemIds.length - 1;
                                            }
                                            if (itemIds[selectedIndex] == 5 && saveCount <= 0) {
                                                selectedIndex--;
                                            }
                                            needsRedraw = true;
                                            updateCursor();
                                        } else if ((keyState & 0x900) != 0) {
                                            playMusic(23);
                                            if (++selectedIndex > itemIds.length - 1) {
                                                selectedIndex = 0;
                                            }
                                            if (itemIds[selectedIndex] == 5 && saveCount <= 0) {
                                                selectedIndex++;
                                            }
                                            needsRedraw = true;
                                            updateCursor();
                                        }
                                    }
                                    // Slide the menu items toward x = 230
                                    if ((menuActive || ready) && menuActive) {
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
                                    if (menuSlide >> 7 != menuSlideTarget) {
                                        int prevCell = menuSlide >> 7;
                                        int gap = (menuSlideTarget << 7) - menuSlide;
                                        menuSlide += gap / 2;
                                        if (prevCell == menuSlide >> 7) {
                                            menuSlide += (gap > 0 ? 1 : gap < 0 ? -1 : 0) << 7;
                                        }
                                        animDone = false;
                                    }
                                    if (titleSlide >> 7 != titleSlideTarget) {
                                        int prevCell = titleSlide >> 7;
                                        int gap = (titleSlideTarget << 7) - titleSlide;
                                        titleSlide += gap / 2;
                                        if (prevCell == titleSlide >> 7) {
                                            titleSlide += (gap > 0 ? 1 : gap < 0 ? -1 : 0) << 7;
                                        }
                                        animDone = false;
                                    }
                                    if (footerSlide >> 7 != footerSlideTarget) {
                                        int prevCell = footerSlide >> 7;
                                        int gap = (footerSlideTarget << 7) - footerSlide;
                                        footerSlide += gap / 2;
                                        if (prevCell == footerSlide >> 7) {
                                            footerSlide += (gap > 0 ? 1 : gap < 0 ? -1 : 0) << 7;
                                        }
                                        animDone = false;
                                    }
                                    // The screen change waits until every slide has settled. While
                                    // anything is still moving, only a redraw is requested.
                                    if (animDone) {
                                        menuActive = false;
                                        if (ready) {
                                            // Screen 36 is entered with enterScreen, every other
                                            // target with changeScreen.
                                            if (activeScreen != 36) {
                                                changeScreen(activeScreen);
                                            } else {
                                                enterScreen(activeScreen);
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
                                            cursorOffset = 2;
                                        } else if (dist < 110) {
                                            cursorOffset = 1;
                                        } else if (dist < 210) {
                                            cursorOffset = 0;
                                        } else if (dist < 260) {
                                            cursorOffset = -1;
                                        } else {
                                            cursorOffset = -2;
                                        }
                                    }
                                    // Key group 0x404 toggles manual stepping and 0x4020 leaves
                                    // the replay. Either 0x2040 or 0x1010 also switches automatic
                                    // play to manual.
                                    if ((keyState & 0x404) != 0) {
                                        replayManual = !replayManual;
                                    } else if ((keyState & 0x4020) != 0) {
                                        exit = true;
                                        clearKeys();
                                    } else if (!replayManual
                                            && ((keyState & 0x2040) != 0 || (keyState & 0x1010) != 0)) {
                                        replayManual = true;
                                    }
                                    // inBackground marks a tick on which the shown frame did not
                                    // change. It is copied into dialogOpen at the end, and
                                    // dialogOpen also holds frameCounter.
                                    inBackground = true;
                                    if (!replayManual) {
                                        // In automatic play each logged frame is shown for two
                                        // ticks. Reaching replayEnd - 1 ends the replay.
                                        if (replayFrame != replayEnd - 1) {
                                            if (++replayTicks == 2) {
                                                replayFrame++;
                                                replayTicks = 0;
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
                                    // Leaving clears the replay window and dialogOpen, so
                                    // frameCounter runs again, then returns to stage 0.
                                    if (exit) {
                                        replayFrame = 0;
                                        replayEnd = 0;
                                        replayStart = 0;
                                        replayOffset = 0;
                                        inBackground = false;
                                        dialogOpen = false;
                                        changeStage(0);
                                        break;
                                    }
                                    if (replayFrame == 70) {
                                        replayFrame = 0;
                                    }
                                    // replayEnd is one past the last written frame. When it is 0,
                                    // the last written frame is 69.
                                    if (replayFrame == replayEnd) {
                                        if (replayEnd == 0) {
                                            replayFrame = 69;
                                        } else {
                                            replayFrame = replayEnd - 1;
                                        }
                                        inBackground = true;
                                    }
                                    dialogOpen = inBackground;
                                    break;
                                }
                                default:
                                    // Mode 3 is the tutorial. gameState 0 is its opening menu and
                                    // 1 the part list (cursorIndex 0 to 4, where 4 leaves). Part k
                                    // has explanation step 2 + 2k followed by practice step 3 +
                                    // 2k. Timings below count ticks since stepStartTick.
                                    if (mode == 3) {
                                        // Tutorial scripting
                                        for (int idx = 0; idx < 4; idx++) {
                                            // Every tick clears the charge of players 1 to 3.
                                            // Player 0 keeps its charge only in steps 8 and 9 and
                                            // while part 3 is highlighted on the list.
                                            if (idx != 0 || gameState != 8 && gameState != 9
                                                    && (gameState != 1 || cursorIndex != 3)) {
                                                units[idx].charge = 0;
                                            }
                                        }
                                        // While attackTimer is between 8 and 18 and player 0 has
                                        // no aim, player 0 gets command 1 automatically. This
                                        // happens in steps 6 and 8 and while a part beyond the
                                        // first is highlighted.
                                        if ((gameState == 6 || gameState == 8 || gameState == 1 && cursorIndex > 0)
                                                && units[0].aim == -1 && ball.attackTimer - 6 - 1 < 12
                                                && ball.attackTimer - 6 - 1 > 0) {
                                            units[0].command(1);
                                        }
                                        // In step 8, or with part 3 or 4 highlighted, player 0
                                        // walks to (-5000, 8000) when it is the designated player,
                                        // has no target and has not committed.
                                        if ((gameState == 8 || gameState == 1 && (cursorIndex == 3 || cursorIndex == 4))
                                                && units[0].target == null && designatedPlayer == 0
                                                && !units[0].committed) {
                                            units[0].moveTo(-5000, 8000);
                                        }
                                        if (gameState == 6) {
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
                                        if (gameState == 4 || gameState == 5 || gameState == 1 && cursorIndex == 1) {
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
                                            if (sinceStep == 64 && (gameState == 4 || gameState == 1 && cursorIndex == 1)) {
                                                units[0].moveTo(units[0].x + 4000, units[0].z - 1500);
                                            }
                                            if (sinceStep == 65 && gameState == 4) {
                                                setInputLocked(true);
                                            }
                                            if (sinceStep == 115 && gameState == 4) {
                                                setInputLocked(false);
                                                animCode = (animCode + 1) % 3;
                                                animTicks = 0;
                                            }
                                        }
                                        int sinceStep;
                                        // Scripted commands for player 0 in step 2, or with part 0
                                        // highlighted, keyed by tick. The bounds are strict, so
                                        // ticks 36, 42 and 49 issue nothing.
                                        if ((gameState == 2 || gameState == 1 && cursorIndex == 0)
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
                                                if (gameState != 1) {
                                                    setInputLocked(true);
                                                } else {
                                                    units[0].command(1);
                                                }
                                            } else if (sinceStep == 154 && gameState != 1) {
                                                setInputLocked(false);
                                                animCode = (animCode + 1) % 3;
                                                animTicks = 0;
                                                units[0].command(1);
                                            }
                                        }
                                        if (frameCounter - stepStartTick > 20) {
                                            tutorialIntro = false;
                                        }
                                        // setupRound runs on the tick frameCounter reaches
                                        // stepStartTick. Setting stepStartTick ahead of
                                        // frameCounter delays the reset by that many ticks.
                                        if (stepStartTick == frameCounter) {
                                            setupRound();
                                        }
                                        if (tutorialPrompt == 0) {
                                            switch (gameState) {
                                                case 0:
                                                    setLabels(100, -1);
                                                    if ((keyState & 0x404) == 0 && (keyState & 0x900) == 0) {
                                                        if ((keyState & 0xc020) != 0) {
                                                            if (cursorIndex == 0) {
                                                                gameState = 1;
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
                                                        // the step clock and runs setupRound, so the
                                                        // scripted demo for the highlighted part starts
                                                        // over.
                                                        cursorIndex = cursorIndex - 1 < 0 ? 4 : cursorIndex - 1;
                                                        stepStartTick = frameCounter;
                                                        if (flashActive) {
                                                            flashFrames = 2;
                                                        }
                                                        slowMotion = false;
                                                        setupRound();
                                                    } else if ((keyState & 0x900) != 0) {
                                                        cursorIndex = (cursorIndex + 1) % 5;
                                                        stepStartTick = frameCounter;
                                                        if (flashActive) {
                                                            flashFrames = 2;
                                                        }
                                                        slowMotion = false;
                                                        setupRound();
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
                                                            if (flashActive) {
                                                                flashFrames = 2;
                                                            }
                                                            slowMotion = false;
                                                            gameState = 2 + (cursorIndex << 1);
                                                            animCode = 0;
                                                            animTicks = 0;
                                                            stepStartTick = frameCounter;
                                                            setupRound();
                                                        }
                                                        clearKeys();
                                                    }
                                                    break;
                                                default:
                                                    // The hint animation advances every 37 ticks (33 in
                                                    // step 8), cycling animCode through 0 to 2.
                                                    // tutorialFrozen holds it.
                                                    if (!tutorialFrozen && ++animTicks >= 37 - (gameState == 8 ? 4 : 0)) {
                                                        animCode = (animCode + 1) % 3;
                                                        animTicks = 0;
                                                    }
                                                    // Even steps are explanations. 0xc020 moves to the
                                                    // practice step that follows and resets the try
                                                    // count.
                                                    if (gameState % 2 == 0) {
                                                        // Explanation step
                                                        setLabels(109, 101);
                                                        if ((keyState & 0xc020) != 0) {
                                                            gameState++;
                                                            animCode = 0;
                                                            clearKeys();
                                                            if (flashActive) {
                                                                flashFrames = 2;
                                                            }
                                                            slowMotion = false;
                                                            tutorialTries = 0;
                                                            setupRound();
                                                            stepStartTick = frameCounter;
                                                            idleTicks = 0;
                                                            break;
                                                        }
                                                        if ((keyState & 0x10000) != 0) {
                                                            gameState = 1;
                                                            cursorIndex = 0;
                                                            if (flashActive) {
                                                                flashFrames = 2;
                                                            }
                                                            slowMotion = false;
                                                            setupRound();
                                                        }
                                                        break;
                                                    }
                                                    // Practice step
                                                    setLabels(111, 101);
                                                    // idleTicks counts ticks without a successful shot,
                                                    // and in step 5 it also resets while player 0 is the
                                                    // hitter. At 36 idle ticks, or 50 in step 5, the
                                                    // hint animation restarts from the beginning.
                                                    if (shotResult != 1 && (hitterIndex != 0 || gameState != 5)) {
                                                        idleTicks++;
                                                    } else {
                                                        idleTicks = 0;
                                                    }
                                                    if (idleTicks == 36 && gameState != 5 || gameState == 5 && idleTicks == 50) {
                                                        animCode = 0;
                                                        animTicks = 0;
                                                    }
                                                    // Key group 0x8000 goes back from a practice step to
                                                    // its explanation.
                                                    if ((keyState & 0x8000) != 0) {
                                                        gameState--;
                                                        animCode = 0;
                                                        clearKeys();
                                                        if (flashActive) {
                                                            flashFrames = 2;
                                                        }
                                                        slowMotion = false;
                                                        tutorialTries = 0;
                                                        setupRound();
                                                        stepStartTick = frameCounter;
                                                        break;
                                                    }
                                                    if ((keyState & 0x10000) != 0) {
                                                        gameState = 1;
                                                        cursorIndex = 0;
                                                        if (flashActive) {
                                                            flashFrames = 2;
                                                        }
                                                        slowMotion = false;
                                                        setupRound();
                                                    }
                                                    break;
                                            }
                                        } else if (tutorialPrompt == 1) {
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
                                                    // highlighted. gameState has already been stepped
                                                    // back to the explanation, so (gameState - 2 >> 1) +
                                                    // 1 is the following part, capped at 4. The
                                                    // subtraction binds before the shift, so step 6
                                                    // gives 3.
                                                    if ((cursorIndex = (gameState - 2 >> 1) + 1) > 4) {
                                                        cursorIndex = 4;
                                                    }
                                                    gameState = 1;
                                                    clearKeys();
                                                    tutorialTries = 0;
                                                    setupRound();
                                                    stepStartTick = frameCounter;
                                                }
                                                tutorialPrompt = 0;
                                            }
                                        }
                                    }
                                    if (!debugPause && !debugFreeze) {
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
                                            if (gameState < 6 && (gameState != 1 || cursorIndex <= 0)) {
                                                targetX = 0;
                                            } else {
                                                targetX = demoCameraX;
                                            }
                                            focusTargets[0] = 4;
                                        } else if (lastShot == 7 && designatedPlayer == 0) {
                                            leadX = targetX - (units[0].x > 0 ? 1 : units[0].x < 0 ? -1 : 0) * 60;
                                        }
                                        // While nobody is hitting, focus slot 1 follows whichever
                                        // player on the ball's side stands farther from x = 0. The
                                        // players on side s are 2s and 2s + 1.
                                        if (hitterIndex == -1) {
                                            if (Math.abs(units[ballSide << 1].x) > Math.abs(units[(ballSide << 1) + 1].x)) {
                                                focusTargets[1] = ballSide << 1;
                                            } else {
                                                focusTargets[1] = (ballSide << 1) + 1;
                                            }
                                        }
                                        // When player 0 serves from side 0 in serveState 3, the
                                        // camera shows the other half, moved 20 pixels by the sign
                                        // of the server's x, and ignores the focus slots.
                                        if (subState == 0 && servingSide == 0 && serveState == 3 && servers[servingSide] == 0) {
                                            targetX = scrollOffsets[(servingSide + 1) % 2]
                                                    + (units[servers[servingSide]].x > 0 ? 1
                                                    : units[servers[servingSide]].x < 0 ? -1 : 0) * 20;
                                        } else if (focusTargets != null) {
                                            // Keep every focus point inside the visible band
                                            for (int slot = 2; slot >= 0; slot--) {
                                                // Slot 2 is checked first and slot 0 last, so the
                                                // earlier slot wins when two points cannot both fit.
                                                // A value of 4 means the ball, 0 to 3 a player, and
                                                // a negative value an unused slot. Slots 1 and 2
                                                // first add (sign of x * netGap) >> 7 to the point.
                                                if (focusTargets[slot] >= 0) {
                                                    Marker focus;
                                                    if (focusTargets[slot] != 4) {
                                                        focus = units[focusTargets[slot]];
                                                    } else {
                                                        focus = ball;
                                                    }
                                                    int spotX = focus.screenPos[0];
                                                    if (slot > 0) {
                                                        spotX += (focus.x > 0 ? 1 : focus.x < 0 ? -1 : 0) * netGap >> 7;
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
                                        if (mode != 3 && (lastShot == 7 && designatedPlayer == 0 && targetX < leadX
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
                                        // cursorOffset bands -offsetX into five values from 2 down
                                        // to -2. The replay code uses the same bands.
                                        int dist;
                                        if ((dist = -offsetX) < 50) {
                                            cursorOffset = 2;
                                        } else if (dist < 110) {
                                            cursorOffset = 1;
                                        } else if (dist < 210) {
                                            cursorOffset = 0;
                                        } else if (dist < 260) {
                                            cursorOffset = -1;
                                        } else {
                                            cursorOffset = -2;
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
                                                // agilityTimer has run out.
                                                if (bl.y < courtHeights[2] && bl.agilityTimer == 0) {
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
                                                if (hitNet && !netTouched && !ghostTrail && bl.animation != 6) {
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
                                                        if (lastShot == 13) {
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
                                            if (ghostTrail) {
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
                                                        ghostA.setSprite(-1);
                                                        ghostB.setSprite(-1);
                                                    } else {
                                                        ghostA.setSprite(source.animation);
                                                        ghostA.setPosition(source.x, source.y, source.z - (ghostSpacing << 1 << 7));
                                                        ghostA.facing = source.facing;
                                                        ghostB.setSprite(source.animation);
                                                        ghostB.setPosition(source.x, source.y, source.z - (ghostSpacing << 7));
                                                        ghostB.facing = source.facing;
                                                    }
                                                } else if (ghostPattern == 1) {
                                                    if (ghostTimer != 0 && (ghostTimer & 1) == 0) {
                                                        ghostA.setSprite(-1);
                                                        ghostB.setSprite(-1);
                                                    } else {
                                                        ghostA.setSprite(source.animation);
                                                        ghostA.setPosition(source.x, source.y, source.z - (ghostSpacing << 7));
                                                        ghostA.facing = source.facing;
                                                        ghostB.setSprite(source.animation);
                                                        ghostB.setPosition(source.x, source.y, source.z + (ghostSpacing << 7));
                                                        ghostB.facing = source.facing;
                                                    }
                                                } else if (ghostTimer != 0 && (ghostTimer & 1) == 0) {
                                                    ghostA.setSprite(-1);
                                                    ghostB.setSprite(-1);
                                                } else {
                                                    ghostA.setSprite(source.animation);
                                                    ghostA.setPosition(source.x, source.y, source.z + (ghostSpacing << 1 << 7));
                                                    ghostA.facing = source.facing;
                                                    ghostB.setSprite(source.animation);
                                                    ghostB.setPosition(source.x, source.y, source.z + (ghostSpacing << 7));
                                                    ghostB.facing = source.facing;
                                                }
                                                ghostA.update();
                                                ghostB.update();
                                                // A ghostTimer of 0 means the trail has no end yet.
                                                // The floor contact sets it to 10, and the trail is
                                                // removed when it counts back down to 0.
                                                if (ghostTimer > 0 && --ghostTimer == 0) {
                                                    ghostTrail = false;
                                                    ghostA.setSprite(-1);
                                                    ghostB.setSprite(-1);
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
                                            if (idx >= 2 && mode == 3 && gameState != 4 && gameState != 5
                                                    && (gameState != 1 || cursorIndex != 1)) {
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
                                                            if (mode == 3 && (gameState < 3 || gameState % 2 != 1)) {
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
                                                                if (hitterIndex != unit.index && subState != 0) {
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
                                                            if (mode == 3 && (gameState == 5 || gameState == 4 || cursorIndex == 1)) {
                                                                break;
                                                            }
                                                            switch (subState) {
                                                                case 0: {
                                                                    // Only the player at servers[servingSide] runs the
                                                                    // serve script.
                                                                    if (servers[servingSide] == unit.index) {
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
                                                                                if ((serveSide = randomRange(0, 1)) != 0) {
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
                                                                                if (serveSide == 1) {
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
                                                                    Marker server = units[servers[servingSide]];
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
                                                                    if (hitterIndex == -1 && !ghostTrail) {
                                                                        if (designatedPlayer == -1) {
                                                                            // Decide whether this player goes for the ball
                                                                            decide: {
                                                                                // Each player decides once per ball and only while
                                                                                // spikeTimer is below spikeLimit. aiDecision 0 is
                                                                                // undecided, 1 stays and 2 goes. A call from the
                                                                                // partner (callForBall) decides for going straight
                                                                                // away.
                                                                                if (unit.aiDecision == 0 && ball.spikeTimer < spikeLimit) {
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
                                                                                        if ((Math.abs(ball.predictions[4][1] - 2304) >= 476
                                                                                                && Math.abs(ball.predictions[4][1] - 10880) >= 476
                                                                                                && Math.abs(Math.abs(ball.predictions[4][0]) - 19072)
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
                                                            && hitterIndex == -1 && (unit.state == 0 || unit.state == 1)) {
                                                        // Reach check: touchStage 2 accepts range 0 or 3.
                                                        // After a ball got past a block (netState ==
                                                        // courtHeights[3]), players with x < 0 use range 1
                                                        // and the rest range 2. Otherwise range 3 is used. A
                                                        // touch also needs a high, live ball on this unit's
                                                        // side, no commitment, spikeTimer below spikeLimit,
                                                        // and an in-court landing after lastShot 11 or 12.
                                                        if ((touchStage == 2 ? unit.inRange(0) || unit.inRange(3)
                                                                : netState == courtHeights[3] ? unit.x < 0 ? unit.inRange(1) : unit.inRange(2)
                                                                : unit.inRange(3)) && ballHigh && ballSide == (unit.x > 0 ? 1 : 0)
                                                                && !unit.committed && ball.live && ball.spikeTimer < spikeLimit && (lastShot != 11
                                                                && lastShot != 12 || (lastShot == 11 || lastShot == 12)
                                                                && Ball.isInCourt(ball.predictions[4][0], ball.predictions[4][1]))) {
                                                            // With no designated player, or with autoHit on
                                                            // while the ball is live, any player in reach tries
                                                            // action 1. Otherwise touchStage decides who acts
                                                            // and how.
                                                            if (designatedPlayer == -1) {
                                                                if (unit.tryAction(1)) {
                                                                    unit.committed = true;
                                                                    focusTargets[1] = unit.index;
                                                                    hitterIndex = unit.index;
                                                                }
                                                            } else if (autoHit && ball.live) {
                                                                if (unit.tryAction(1)) {
                                                                    unit.committed = true;
                                                                    focusTargets[1] = unit.index;
                                                                    hitterIndex = unit.index;
                                                                }
                                                            } else {
                                                                switch (touchStage) {
                                                                    case 0:
                                                                        if (unit.tryAction(1)) {
                                                                            unit.committed = true;
                                                                            focusTargets[1] = unit.index;
                                                                            hitterIndex = unit.index;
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
                                                                                toScreen(screen = new int[2], ball.predictions[0][0], 0,
                                                                                        ball.predictions[0][1]);
                                                                                setAimMarker(screen);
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
                                                                                focusTargets[1] = unit.index;
                                                                                hitterIndex = unit.index;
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
                                                                                    toScreen(screen = new int[2], ball.predictions[0][0], 0,
                                                                                            ball.predictions[0][1]);
                                                                                    setAimMarker(screen);
                                                                                    unit.aimSet = false;
                                                                                } else {
                                                                                    started = unit.tryAction(6);
                                                                                }
                                                                            } else {
                                                                                started = unit.tryAction(6);
                                                                            }
                                                                            if (started) {
                                                                                unit.committed = true;
                                                                                focusTargets[1] = unit.index;
                                                                                hitterIndex = unit.index;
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
                                                    if (hitterIndex != -1 && lastShot != 3 && lastShot != 4) {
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
                                                                unit.playState(11, false);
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
                                                                    && unit.charge >= 100) {
                                                                flashActive = true;
                                                                playMusic(36);
                                                                slowMotionKind = 2;
                                                            }
                                                            if (unit.frame == 13 && unit.frameTick == 0) {
                                                                unit.playState(12, false);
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
                                                                unit.x = netGap * startSign;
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
                                                                    && !ghostTrail) {
                                                                playMusic(30);
                                                                // A ball in animation 6 bounces straight back at
                                                                // 35/128 of its vertical speed, with no pass roll.
                                                                if (ball.animation == 6) {
                                                                    ball.velY = ball.velY * -35 >> 7;
                                                                } else if (!ghostTrail) {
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
                                                                        netState = courtHeights[3];
                                                                    } else {
                                                                        // A hard block adds 5 ticks to endDelay. When
                                                                        // endDelay runs out, frameDelay is set to 83 ms.
                                                                        endDelay += 5;
                                                                        if (unit.index == 0 && vibrationOn) {
                                                                            Display.getDisplay(GloftBEVO.instance).vibrate(300);
                                                                        }
                                                                        flashActive = true;
                                                                        flashFrames = 2;
                                                                        ball.velX = -(ball.velX / 2);
                                                                        ball.velZ /= 4;
                                                                    }
                                                                }
                                                                // After any block, the blocker's partner becomes the
                                                                // receiver and the touches start over. The ball
                                                                // counts as last hit by the blocker, on the
                                                                // blocker's side, with lastShot 13 marking the
                                                                // block.
                                                                setReceiver((unit.team << 1) + (unit.index + 1) % 2);
                                                                resetTouches();
                                                                unit.blockDone = true;
                                                                lastHitter = unit.index;
                                                                ballSide = unit.x > 0 ? 1 : 0;
                                                                lastShot = 13;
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
                                                                flashActive = true;
                                                                flashFrames = 2;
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
                                                            if (distX < netGap) {
                                                                unit.x = netGap * sideSign;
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
                                                    Actor server = units[servers[servingSide]];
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
                                                            if (++serveTicks == 5) {
                                                                serveState = 6;
                                                                serveHit = false;
                                                            }
                                                            break;
                                                        case 6:
                                                            // autoServe fires when serveTimer runs out. A timer
                                                            // above 16 fires it on the first tick.
                                                            if (--serveTimer > 0 && serveTimer <= 16) {
                                                                break;
                                                            }
                                                            autoServe();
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
                                                if (!goalSlideDone) {
                                                    // slideStep is half the remaining distance, (d << 6)
                                                    // >> 7. Once that rounds to 0 the slide snaps to 80.
                                                    // From 0 the slide goes 40, 60, 70, 75, 77, 78, 79,
                                                    // 80.
                                                    int slideStep;
                                                    if ((slideStep = (80 - goalSlide) << 6 >> 7) == 0) {
                                                        goalSlide = 80;
                                                        goalSlideDone = true;
                                                        break;
                                                    }
                                                    goalSlide += slideStep;
                                                    break;
                                                }
                                                // After the slide, the score falls with a speed kept
                                                // in 1/128 pixels. The speed grows by 900 each tick,
                                                // and the score bounces when it reaches 80.
                                                goalDropY += goalDropSpeed >> 7;
                                                goalDropSpeed += 900;
                                                if (goalDropY >= 80) {
                                                    if (!goalCounted) {
                                                        // The point is added once, on the first impact of
                                                        // the dropping score. servingSide already holds the
                                                        // rally winner here, because the landing code sets
                                                        // it.
                                                        int side = servingSide;
                                                        points[side]++;
                                                        // When both sides are one point short, the target
                                                        // grows by one, up to pointsCap. A set to 7 at 6-6
                                                        // becomes a set to 8, and so on up to 10. From then
                                                        // on the next point at 9-9 ends the set.
                                                        if (points[0] == pointsToWin - 1 && points[1] == pointsToWin - 1
                                                                && pointsToWin < pointsCap) {
                                                            comboCode = 5;
                                                            pointsToWin++;
                                                        }
                                                        // Winning a set resets both scores to 0. The next
                                                        // set is to 7 with cap 10 until more than two sets
                                                        // have been played, and after that to 5 with cap 7.
                                                        if (points[side] == pointsToWin) {
                                                            setsWon[side]++;
                                                            points[0] = 0;
                                                            points[1] = 0;
                                                            triggerEvent(2);
                                                            if (++setsPlayed > 2) {
                                                                pointsToWin = 5;
                                                                pointsCap = 7;
                                                            } else {
                                                                pointsToWin = 7;
                                                                pointsCap = 10;
                                                            }
                                                            // Music restarts unless this set gave the side its
                                                            // second set.
                                                            if (setsWon[side] != 2) {
                                                                restartMusic();
                                                            }
                                                        } else if (points[side] + 1 == pointsToWin) {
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
                                                    goalCounted = true;
                                                    goalDropY = 80;
                                                    // Each bounce keeps 30/128 of the speed and reverses
                                                    // it, and the drop stops once that is under 512. A
                                                    // speed of 4000 becomes -937 and keeps bouncing;
                                                    // 2000 becomes -468 and stops.
                                                    if (Math.abs(goalDropSpeed = -(goalDropSpeed * 30 >> 7)) < 512) {
                                                        goalDropSpeed = 0;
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
                                        if ((!playerSprite.animationDone && actionSlots[0] == 12 || comboStep >= 0)
                                                && actionSlots[0] != -1) {
                                            // actionSlots is a three-entry queue, with -1 for
                                            // empty and the head in slot 0. The head advances
                                            // comboStep once a tick, pausing 5 ticks at step 7,
                                            // and is dropped at step 16. Entry 12 is dropped
                                            // instead when playerSprite's animation has finished.
                                            if (comboStep == 16 || playerSprite.animationDone && actionSlots[0] == 12) {
                                                for (int slot = 0; slot < 2; slot++) {
                                                    actionSlots[slot] = actionSlots[slot + 1];
                                                }
                                                actionSlots[2] = -1;
                                                comboStep = -1;
                                                comboTimer = 0;
                                                // subState 5 waits for queueEmpty before leaving the
                                                // match.
                                                if (actionSlots[0] == -1) {
                                                    queueEmpty = true;
                                                } else {
                                                    queueEmpty = false;
                                                    if (actionSlots[0] == 12) {
                                                        playerSprite.setAnimation(0, -1);
                                                    }
                                                }
                                            }
                                            if (comboTimer > 0) {
                                                comboTimer--;
                                            } else if (++comboStep == 7 && comboTimer == 0) {
                                                comboTimer = 5;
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
                                                if (bannerTicks == 0) {
                                                    bannerX += (120 - bannerX) << 6 >> 7;
                                                } else {
                                                    bannerX += ((bannerX - 120) << 6 >> 7) << 1;
                                                }
                                                if (prevX == bannerX && bannerTicks == 0) {
                                                    bannerX = 120;
                                                }
                                                if (bannerX > 290) {
                                                    bannerVisible = false;
                                                }
                                            } else if (++bannerTicks == 6) {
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
                                                    units[1].setEffect(10);
                                                    units[spikerIndex].setEffect(7);
                                                } else if (timers.spikeTimer == 5) {
                                                    units[1].setEffect(9);
                                                } else if (timers.spikeTimer == 1) {
                                                    units[1].setEffect(8);
                                                } else if (timers.spikeTimer == 4 && units[spikerIndex].state == 8
                                                        && units[spikerIndex].charge >= 100
                                                        && (units[spikerIndex].characterId == 3 || units[spikerIndex].characterId == 0
                                                        || mode == 3)
                                                        && !units[spikerIndex].specialUsed) {
                                                    // With 4 ticks left on spikeTimer, a unit in state 8
                                                    // with full charge and an unused special starts slow
                                                    // motion, provided it is character 0 or 3 (any
                                                    // character in the tutorial). slowMotionKind is set
                                                    // to the character, or to 3 in the tutorial.
                                                    slowMotion = true;
                                                    flashActive = true;
                                                    if (mode == 3) {
                                                        slowMotionKind = 3;
                                                    } else {
                                                        slowMotionKind = units[spikerIndex].characterId;
                                                    }
                                                    slowMotionTicks = 0;
                                                    playMusic(36);
                                                }
                                            }
                                            if (timers.attackTimer != 0) {
                                                if (!slowMotion) {
                                                    timers.attackTimer--;
                                                    if (hitterIndex != -1) {
                                                        // If player 0 has not set an aim by 6 ticks left on
                                                        // action 3 or 4, action 7 is tried at touchStage 1
                                                        // and action 6 at touchStage 2.
                                                        if (timers.attackTimer <= 6 && !units[hitterIndex].aimSet && hitterIndex == 0
                                                                && (units[hitterIndex].action == 3 || units[hitterIndex].action == 4)) {
                                                            if (touchStage == 1) {
                                                                units[hitterIndex].tryAction(7);
                                                            } else if (touchStage == 2) {
                                                                units[hitterIndex].tryAction(6);
                                                            }
                                                        }
                                                        if (timers.attackTimer == 6) {
                                                            units[hitterIndex].setEffect(3);
                                                        } else if (timers.attackTimer == 7) {
                                                            // Effects on players 2 and 3 apply only when player
                                                            // 0 or 1 is the hitter.
                                                            if (hitterIndex < 2) {
                                                                units[2].setEffect(9);
                                                                units[3].setEffect(9);
                                                            }
                                                        } else if (timers.attackTimer == 3) {
                                                            if (hitterIndex < 2) {
                                                                units[2].setEffect(8);
                                                                units[3].setEffect(8);
                                                            }
                                                        } else if (timers.attackTimer == 4) {
                                                            if (hitterIndex != -1 && units[hitterIndex].state == 8
                                                                    && units[hitterIndex].charge >= 100
                                                                    && (units[hitterIndex].characterId == 3
                                                                    || units[hitterIndex].characterId == 0 || mode == 3)
                                                                    && !units[hitterIndex].specialUsed) {
                                                                if (units[hitterIndex].index == 0) {
                                                                    announce(11);
                                                                }
                                                                slowMotion = true;
                                                                flashActive = true;
                                                                if (mode == 3) {
                                                                    slowMotionKind = 3;
                                                                } else {
                                                                    slowMotionKind = units[hitterIndex].characterId;
                                                                }
                                                                slowMotionTicks = 0;
                                                                playMusic(36);
                                                            }
                                                        } else if (timers.attackTimer == 0) {
                                                            if (hitterIndex < 2) {
                                                                units[2].setEffect(8);
                                                                units[3].setEffect(8);
                                                            }
                                                            units[hitterIndex].setEffect(7);
                                                        }
                                                    }
                                                } else if (++slowMotionTicks == 10) {
                                                    // Slow motion ends after 10 ticks of this counter,
                                                    // which only runs while attackTimer is non-zero.
                                                    slowMotion = false;
                                                }
                                            }
                                            if (timers.speedTimer != 0 && !slowMotion) {
                                                timers.speedTimer--;
                                                if (hitterIndex != -1) {
                                                    if (timers.speedTimer == 3) {
                                                        units[hitterIndex].setEffect(2);
                                                    }
                                                    if (timers.speedTimer == 0) {
                                                        units[hitterIndex].setEffect(6);
                                                    }
                                                }
                                            }
                                            if (timers.agilityTimer != 0 && !slowMotion) {
                                                timers.agilityTimer--;
                                                if (hitterIndex != -1) {
                                                    if (timers.agilityTimer == 5) {
                                                        units[hitterIndex].setEffect(0);
                                                    }
                                                    if (timers.agilityTimer == 0) {
                                                        units[hitterIndex].setEffect(4);
                                                    }
                                                }
                                            }
                                            if (timers.blinkTimer != 0 && !slowMotion) {
                                                timers.blinkTimer--;
                                                // The blink effect is applied while blinkTimer is at
                                                // 2, 1 and 0, and cleared at 0. Outside screen 11
                                                // only player 0 gets it, through applyEffect. The
                                                // tutorial leaves players 2 and 3 alone.
                                                if (timers.blinkTimer <= 2 && timers.blinkTimer >= -2) {
                                                    if (screenId == 11) {
                                                        units[0].setEffect(1);
                                                        units[1].setEffect(1);
                                                        if (mode != 3) {
                                                            units[2].setEffect(1);
                                                            units[3].setEffect(1);
                                                        }
                                                    } else {
                                                        units[0].applyEffect(1, timers);
                                                    }
                                                }
                                                if (timers.blinkTimer == 0) {
                                                    if (screenId == 11) {
                                                        units[0].setEffect(5);
                                                        units[1].setEffect(5);
                                                        if (mode != 3) {
                                                            units[2].setEffect(5);
                                                            units[3].setEffect(5);
                                                        }
                                                    } else {
                                                        units[0].applyEffect(5, timers);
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
                                                    if (!rallyEnded) {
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
                                                            servers[side] = (units[servers[side]].team << 1) + (servers[side] + 1) % 2;
                                                        }
                                                        servingSide = side;
                                                        rallyEnded = true;
                                                        pendingStage = 2;
                                                        actionDeadline = frameCounter + 8;
                                                        // Stage 4 replaces stage 2, on a 3-tick deadline
                                                        // instead of 8, in two cases. The first is lastShot
                                                        // 3 or 4 by player 0 that lands live inside the
                                                        // court on the x > 0 half when a 0-99 roll beats
                                                        // outChance, or that is a perfect hit. The second is
                                                        // lastShot 13 or 5 with units[0].perfectHit set.
                                                        if ((lastShot == 3 || lastShot == 4) && lastHitter == 0 && (outChance < randomRange(0, 99)
                                                                && Ball.isInCourt(ball.x, ball.z) && (ball.x > 0 ? 1 : 0) != 0
                                                                && ball.live || units[0].perfectHit) || lastShot == 13 && units[0].perfectHit
                                                                || lastShot == 5 && units[0].perfectHit) {
                                                            pendingStage = 4;
                                                            actionDeadline = frameCounter + 3;
                                                        }
                                                    }
                                                }
                                                if (lastHitter > 1 && hitFlag != -1 && (lastShot == 3 || lastShot == 4 || lastShot == 13)
                                                        && vibrationOn) {
                                                    Display.getDisplay(GloftBEVO.instance).vibrate(300);
                                                }
                                                // An out-of-court landing raises event 11 unless
                                                // stage 4 is still pending.
                                                if (screenId == 11 && !Ball.isInCourt(landed.x, landed.z) && subState == 1 && mode != 3
                                                        && (pendingStage != 4 || actionDeadline < frameCounter)) {
                                                    triggerEvent(11);
                                                }
                                                // In the tutorial a landing ends the try.
                                                // stepStartTick is set 10 ticks ahead, so the
                                                // setupRound call keyed on stepStartTick resets the
                                                // court 10 ticks later, and all step timings count
                                                // from there.
                                                if (screenId == 11 && mode == 3 && gameState >= 1 && shotResult == 0) {
                                                    stepStartTick = frameCounter + 10;
                                                    switch (gameState) {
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
                                                                shotResult = 1;
                                                                if (++tutorialTries == 2 && gameState >= 3 && gameState % 2 == 1) {
                                                                    tutorialPrompt = 1;
                                                                    gameState--;
                                                                    break;
                                                                }
                                                                if (tutorialTries == 1) {
                                                                    markPartDone(gameState - 3 >> 1);
                                                                }
                                                                break;
                                                            }
                                                            shotResult = 2;
                                                            break;
                                                        // In step 5 any landing counts as a miss.
                                                        case 5:
                                                            shotResult = 2;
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
                                                if (lastShot == 3 && lastHitter == 0 && Ball.isInCourt(ball.x, ball.z)
                                                        && (ball.x > 0 ? 1 : 0) != 0 && screenId == 11 && ball.live) {
                                                    announce(1);
                                                }
                                            }
                                            if (landed.animation == 6) {
                                                landed.setAnimation(0, 0);
                                            }
                                            if (ghostTrail) {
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
                                        if (hitFlashTicks > 0) {
                                            hitFlashTicks--;
                                        }
                                    }
                                    // When endDelay counts down to 0, frameDelay is set to 83 ms.
                                    if (endDelay > 0 && --endDelay == 0) {
                                        frameDelay = 83;
                                    }
                                    // subState 5 waits for the message queue to empty, then goes
                                    // to stage 8 in mode 1 and stage 6 in mode 0.
                                    if (subState == 5) {
                                        if (queueEmpty) {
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
                                    if (++endTicks == 45 && subState == 7 || endTicks == 32 && subState == 8) {
                                        // Curtains start closing at tick 45 of subState 7 or tick
                                        // 32 of subState 8. The bars move to -1 and 321.
                                        curtainTarget[0][0] = -14592;
                                        curtainTarget[1][0] = -14592;
                                        curtainTarget[2][0] = 45312;
                                        curtainTarget[3][0] = 45312;
                                        barTarget[0] = -1;
                                        barTarget[1] = -1;
                                        barTarget[2] = 321;
                                        barTarget[3] = 321;
                                    }
                                    // subState 7 scrolls the view by scrollSpeed down to -319,
                                    // then turns back at 8 pixels a tick and stops at -160,
                                    // returning to stage 0.
                                    if (subState == 7) {
                                        if ((offsetX += scrollSpeed) < -319) {
                                            offsetX = -319;
                                            scrollSpeed = 8;
                                        }
                                        if (offsetX > -160 && scrollSpeed > 0) {
                                            offsetX = -160;
                                            scrollSpeed = 0;
                                            changeStage(0);
                                        }
                                    } else if (Math.abs(curtainTarget[0][0] - curtainPos[0][0]) < 256 && endTicks > 32) {
                                        // subState 8 leaves once the first curtain is within 256
                                        // of its target. Endings 2 and above, except 7, go to
                                        // screen 21 (or stage 6 when amActive); the rest go to
                                        // screen 24.
                                        if (endingType >= 2 && endingType != 7) {
                                            if (amActive) {
                                                setLabels(97, -1);
                                                changeStage(6);
                                            } else {
                                                enterScreen(21);
                                            }
                                        } else {
                                            enterScreen(24);
                                        }
                                    }
                                    // Curtains close a fifth of the gap per tick. Bars move 10 per
                                    // tick and snap once within 10.
                                    for (int row = 0; row < 4; row++) {
                                        for (int col = 0; col < 2; col++) {
                                            int diff = curtainTarget[row][col] - curtainPos[row][col];
                                            curtainPos[row][col] += diff / 5;
                                        }
                                        int diff = barTarget[row] - barPos[row];
                                        barPos[row] += 10 * (diff > 0 ? 1 : diff < 0 ? -1 : 0);
                                        if (Math.abs(diff) < 10) {
                                            barPos[row] = barTarget[row];
                                        }
                                    }
                                    break;
                            }
                            // Key group 0x8000 opens the pause screen outside the tutorial. In
                            // subState 6 that key or 0x4020 continues instead: mode 1 goes to
                            // screen 21, mode 0 goes through initRace.
                            if (((keyState & 0x8000) != 0 || (keyState & 0x4020) != 0 && subState == 6) && mode != 3) {
                                if (subState == 6) {
                                    if (mode == 1) {
                                        bottomImage = null;
                                        enterScreen(21);
                                    } else if (mode == 0) {
                                        initRace();
                                    }
                                } else {
                                    frameDelay = 83;
                                    changeScreen(45);
                                }
                            }
                            if ((keyState & 0x10000) != 0 && mode != 3 && subState == 6 && mode == 0) {
                                enterScreen(8);
                            }
                            // With cheats enabled, 0x10000 toggles debugPause and key 1 toggles
                            // debugFreeze, both of which stop the match update above.
                            if ((keyState & 0x10000) != 0 && cheatEnabled) {
                                debugPause = !debugPause;
                                break;
                            }
                            if ((keyState & 1) != 0 && cheatEnabled) {
                                debugFreeze = !debugFreeze;
                            }
                            break;
                        case 15:
                            if ((keyState & 0xc020) != 0) {
                                difficulty = cursorIndex;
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
                                setupStep = 0;
                                setupTeam = 0;
                                setupCourt = 0;
                                setupRival = 0;
                                setupLevel = 0;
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
                                                handleActionKeys();
                                                break screens;
                                            default:
                                                handleInput();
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
                                            if (statTotal == 50) {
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
                                                if ((heldKeys & 0x1010) != 0 && dribbleStat > 0) {
                                                    dribbleStat -= 5;
                                                    break;
                                                }
                                                // statTotal is the total before this change, so with
                                                // 45 spent one more step reaches exactly 50. No stat
                                                // goes above 35.
                                                if ((heldKeys & 0x2040) != 0 && statTotal < 50 && dribbleStat < 35) {
                                                    dribbleStat += 5;
                                                }
                                                break;
                                            case 1:
                                                if ((heldKeys & 0x1010) != 0 && agilityStat > 0) {
                                                    agilityStat -= 5;
                                                    break;
                                                }
                                                if ((heldKeys & 0x2040) != 0 && statTotal < 50 && agilityStat < 35) {
                                                    agilityStat += 5;
                                                }
                                                break;
                                            case 2:
                                                if ((heldKeys & 0x1010) != 0 && shotStat > 0) {
                                                    shotStat -= 5;
                                                    break;
                                                }
                                                if ((heldKeys & 0x2040) != 0 && statTotal < 50 && shotStat < 35) {
                                                    shotStat += 5;
                                                }
                                                break;
                                            case 3:
                                                if ((heldKeys & 0x1010) != 0 && defenseStat > 0) {
                                                    defenseStat -= 5;
                                                    break;
                                                }
                                                if ((heldKeys & 0x2040) != 0 && statTotal < 50 && defenseStat < 35) {
                                                    defenseStat += 5;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        statTotal = dribbleStat + agilityStat + shotStat + defenseStat;
                                        needsRedraw = true;
                                        break screens;
                                    case 2:
                                        if ((keyState & 0x10000) != 0) {
                                            subState = 1;
                                            needsRedraw = true;
                                            break screens;
                                        }
                                        if ((keyState & 0xc020) != 0) {
                                            statTotal = 50;
                                            dribbleStat = 15;
                                            agilityStat = 10;
                                            shotStat = 10;
                                            defenseStat = 15;
                                            setLabels(97, 101);
                                            subState = 3;
                                            buildMessageText();
                                            needsRedraw = true;
                                        }
                                        break screens;
                                    case 3:
                                        if ((keyState & 0x10000) != 0) {
                                            if (!storyMode) {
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
                                            careerProgress = 0;
                                            stageIndex = 0;
                                            currentLevel = stageTable[0];
                                            stageScore = 0;
                                            energyRestored = false;
                                            lessonShown = false;
                                            lessonDone = false;
                                            bonusMoney = 0;
                                            money = 0;
                                            energy = 50;
                                            if (!storyMode) {
                                                enterScreen(11);
                                            } else {
                                                enterScreen(21);
                                            }
                                            selectedCharacter = cursorIndex;
                                            markEvent(true);
                                            cursorIndex = 0;
                                            break screens;
                                        }
                                        // Characters 0 to 3 are selectable, or 0 to 7 in story
                                        // mode or with allUnlocked.
                                        if ((keyState & 0x1010) != 0) {
                                            if (--cursorIndex < 0) {
                                                cursorIndex = storyMode ? 7 : 3;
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
                                                int last = storyMode ? 7 : 3;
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
                                if (!cardHeld) {
                                    teamPicks = new int[4];
                                    changeScreen(8);
                                } else if (cardPicked) {
                                    cardPicked = false;
                                    hasSlot3 = false;
                                    hasSlot2 = false;
                                    cardLocked = false;
                                    cursorIndex = 1;
                                    selectedFlags[teamPicks[1]] = false;
                                    setLabels(100, 101);
                                } else if (cardHeld) {
                                    cardHeld = false;
                                    cursorIndex = 0;
                                    selectedFlags[teamPicks[0]] = false;
                                }
                                needsRedraw = true;
                                break;
                            }
                            // 0xc020 works until pick 1 is locked, and again once the line-up is
                            // complete, where it moves on to screen 44.
                            if ((keyState & 0xc020) != 0 && !cardLocked || (keyState & 0xc020) != 0 && cardPicked) {
                                if (cursorIndex == 0) {
                                    cardHeld = true;
                                    cursorIndex = 1;
                                    selectedFlags[teamPicks[0]] = true;
                                    // Pick 1 starts at the first id after pick 0 that is not
                                    // already taken. It restarts from 0 when an id runs past 7 or
                                    // is unavailable.
                                    int scan = teamPicks[0];
                                    while (scan < 8 && selectedFlags[scan]) {
                                        scan++;
                                        teamPicks[1] = scan;
                                        if (teamPicks[1] < 8 && playerAvailable[teamPicks[1]]) {
                                            continue;
                                        }
                                        teamPicks[1] = 0;
                                        scan = 0;
                                    }
                                } else if (cursorIndex == 1) {
                                    // Pick 1 can only be locked when it differs from pick 0.
                                    if (teamPicks[0] != teamPicks[1]) {
                                        cardLocked = true;
                                        cursorIndex = 2;
                                        selectedFlags[teamPicks[1]] = true;
                                        int scan = teamPicks[1];
                                        while (scan < 8 && selectedFlags[scan]) {
                                            scan++;
                                            teamPicks[2] = scan;
                                            if (teamPicks[2] < 8 && playerAvailable[teamPicks[2]]) {
                                                continue;
                                            }
                                            teamPicks[2] = 0;
                                            scan = 0;
                                        }
                                    }
                                    // Random opponents, all four distinct
                                    if (!hasSlot2) {
                                        // Opponents are drawn from 0 to 7 until they differ from
                                        // every earlier pick. With 8 ids and at most three taken,
                                        // a free id always remains to be drawn.
                                        do {
                                            teamPicks[2] = randomRange(0, 7);
                                        } while (teamPicks[2] == teamPicks[0] || teamPicks[2] == teamPicks[1]);
                                        hasSlot2 = true;
                                        cursorIndex = 3;
                                    }
                                    if (!hasSlot3) {
                                        do {
                                            teamPicks[3] = randomRange(0, 7);
                                        } while (teamPicks[3] == teamPicks[0] || teamPicks[3] == teamPicks[1]
                                                || teamPicks[3] == teamPicks[2]);
                                        hasSlot3 = true;
                                        cardPicked = true;
                                    }
                                    setLabels(110, 95);
                                } else if (cardPicked) {
                                    enterScreen(44);
                                }
                                needsRedraw = true;
                                break;
                            }
                            // Until the line-up is complete, 0x1010 and 0x2040 cycle the current
                            // pick over available ids, with pick 1 also skipping ids already
                            // chosen. Afterwards they cycle the court over 0 to 2. Each do-while
                            // loop needs at least one id that passes its test.
                            if ((keyState & 0x1010) != 0) {
                                if (!cardPicked) {
                                    switch (cursorIndex) {
                                        case 0:
                                            do {
                                                teamPicks[0]--;
                                                if (teamPicks[0] < 0) {
                                                    teamPicks[0] = 7;
                                                }
                                            } while (!playerAvailable[teamPicks[0]]);
                                            break;
                                        case 1:
                                            do {
                                                teamPicks[1]--;
                                                if (teamPicks[1] < 0) {
                                                    teamPicks[1] = 7;
                                                }
                                            } while (!playerAvailable[teamPicks[1]] || selectedFlags[teamPicks[1]]);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (--courtChoice < 0) {
                                    courtChoice = 2;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if ((keyState & 0x2040) != 0) {
                                if (!cardPicked) {
                                    switch (cursorIndex) {
                                        case 0:
                                            do {
                                                teamPicks[0]++;
                                                if (teamPicks[0] >= 8) {
                                                    teamPicks[0] = 0;
                                                }
                                            } while (!playerAvailable[teamPicks[0]]);
                                            break;
                                        case 1:
                                            do {
                                                teamPicks[1]++;
                                                if (teamPicks[1] >= 8) {
                                                    teamPicks[1] = 0;
                                                }
                                            } while (!playerAvailable[teamPicks[1]] || selectedFlags[teamPicks[1]]);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (++courtChoice > 2) {
                                    courtChoice = 0;
                                }
                                needsRedraw = true;
                            }
                            break;
                        case 19:
                            if ((keyState & 0xc020) != 0) {
                                if (cursorIndex == 0) {
                                    enterScreen(15);
                                    actionDeadline = 11;
                                    break;
                                }
                                enterScreen(8);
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
                            menuRow = 0;
                            submenuOpen = false;
                            submenu = 0;
                            // stageTable holds pairs: stageTable[2i] is stage i's level, and
                            // stageTable[2i + 1] is the score it needs. Once that score is
                            // reached, menu row 2 no longer starts a match.
                            targetReached = stageScore >= stageTable[(stageIndex << 1) + 1];
                            if (gameState > 16 && stageScore >= stageTable[(stageIndex << 1) + 1]) {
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
                            // gameState up to 28 runs the scripted hub lesson, with step =
                            // gameState - 11. Steps 0 and 1 advance by themselves. The others wait
                            // for 0x4020, and step 5 also accepts 0x10000. Steps -1, 7, 10, 12, 14
                            // and 17 hand normal control back.
                            if (gameState <= 28) {
                                scripted = true;
                                int step;
                                switch (step = gameState - 11) {
                                    case -1:
                                        scripted = false;
                                        break;
                                    case 0:
                                    case 1:
                                        gameState++;
                                        break;
                                    case 2:
                                        animCode = 83;
                                        setLabels(77, -1);
                                        break;
                                    case 3:
                                        submenu = 0;
                                        submenuOpen = true;
                                        menuRow = 0;
                                        animCode = 85;
                                        break;
                                    case 4:
                                        changeScreen(23);
                                        gameState++;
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
                                        gameState++;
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
                                        menuRow = 1;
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
                                    gameState++;
                                }
                            }
                            if (!scripted) {
                                animCode = 0;
                            }
                            // Normal hub input is ignored while inputDelay counts down.
                            if (!scripted && inputDelay == 0) {
                                if ((keyState & 0x4020) != 0) {
                                    switch (menuRow) {
                                        case 0:
                                            if (submenuOpen) {
                                                if (submenu == 1) {
                                                    lastChoice = 0;
                                                }
                                                changeScreen(23);
                                                break;
                                            }
                                            setLabels(77, 101);
                                            submenuOpen = true;
                                            submenu = 0;
                                            break;
                                        case 1:
                                            changeScreen(26);
                                            break;
                                        case 2:
                                            if (!targetReached) {
                                                enterScreen(11);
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
                                            if (--menuRow < 0) {
                                                menuRow = 2;
                                            }
                                            needsRedraw = true;
                                        }
                                    } else {
                                        if (++menuRow > 2) {
                                            menuRow = 0;
                                        }
                                        needsRedraw = true;
                                    }
                                } else {
                                    switch (menuRow) {
                                        case 0:
                                            if ((keyState & 0x1010) != 0) {
                                                if (--submenu < 0) {
                                                    submenu = 4;
                                                }
                                            } else if ((keyState & 0x2040) != 0 && ++submenu > 4) {
                                                submenu = 0;
                                            }
                                            needsRedraw = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            if (inputDelay > 0) {
                                inputDelay--;
                            }
                            break;
                        }
                        case 23:
                            gearMenu: switch (submenu) {
                                case 0:
                                    // Equipment
                                    if ((keyState & 0xc020) != 0) {
                                        // Only 0xc020 copies the pending choices into the worn
                                        // gear. Leaving with 0x10000 keeps the previous gear.
                                        gearHead = pendingGearHead;
                                        gearBody = pendingGearBody;
                                        gearFeet = pendingGearFeet;
                                        markEvent(true);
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
                                                if (pendingGearHead == -1 && ownedGear[3]) {
                                                    pendingGearHead = 3;
                                                    break gearMenu;
                                                }
                                                if (pendingGearHead == -1 && ownedGear[0]) {
                                                    pendingGearHead = 0;
                                                    break gearMenu;
                                                }
                                                if (pendingGearHead == 3 && ownedGear[0]) {
                                                    pendingGearHead = 0;
                                                    break gearMenu;
                                                }
                                                pendingGearHead = -1;
                                                break gearMenu;
                                            }
                                            if ((keyState & 0x2040) != 0) {
                                                if (pendingGearHead == -1 && ownedGear[0]) {
                                                    pendingGearHead = 0;
                                                } else if (pendingGearHead == -1 && ownedGear[3]) {
                                                    pendingGearHead = 3;
                                                } else if (pendingGearHead == 0 && ownedGear[3]) {
                                                    pendingGearHead = 3;
                                                } else {
                                                    pendingGearHead = -1;
                                                }
                                            }
                                            break gearMenu;
                                        case 1:
                                            if (pendingGearBody == -1 && ownedGear[2]) {
                                                pendingGearBody = 2;
                                                break gearMenu;
                                            }
                                            pendingGearBody = -1;
                                            break gearMenu;
                                        case 2:
                                            if (pendingGearFeet == -1 && ownedGear[1]) {
                                                pendingGearFeet = 1;
                                                break gearMenu;
                                            }
                                            pendingGearFeet = -1;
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
                                    handleInput();
                                    break;
                                case 3:
                                    // Rest: fade out and in, restoring energy once
                                    if (++restTicks > 40) {
                                        // Rest fades in for 40 ticks at 10 a tick, capped at 160,
                                        // then fades out. When the fade reaches 0, energy gains 25
                                        // up to 100 (90 becomes 100), once per stage through
                                        // energyRestored.
                                        restFade -= 10;
                                    } else {
                                        restFade += 10;
                                    }
                                    if (restFade <= 0) {
                                        if (!energyRestored) {
                                            if ((energy += 25) > 100) {
                                                energy = 100;
                                            }
                                            energyRestored = true;
                                            if (gameState >= 28) {
                                                markEvent(true);
                                            }
                                        }
                                        changeScreen(22);
                                    }
                                    if (restFade > 160) {
                                        restFade = 160;
                                    }
                                    break;
                                case 4:
                                    changeScreen(22);
                                    break;
                                default:
                                    break;
                            }
                            if ((keyState & 0x10000) != 0 && submenu != 3 && lastChoice == 0) {
                                if (submenu == 1) {
                                    gearChanged = false;
                                    markEvent(true);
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
                                switch (endingType) {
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
                                if (gameState - 11 == 7) {
                                    gameState++;
                                }
                                enterScreen(44);
                                stopMusic();
                                restartMusic();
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
                                        // listSlots points at the chosen category's ownership
                                        // flags, and a purchase writes through it. shopCursor
                                        // starts on the first item not owned, or -1 when all are
                                        // owned.
                                        shopCursor = -1;
                                        switch (cursorIndex) {
                                            case 0:
                                                listSlots = ownedShots;
                                                break;
                                            case 1:
                                                listSlots = ownedMoves;
                                                break;
                                            case 2:
                                                listSlots = ownedSkills;
                                                break;
                                            case 3:
                                                listSlots = ownedGear;
                                                break;
                                            default:
                                                break;
                                        }
                                        for (int idx = 0; idx < listSlots.length; idx++) {
                                            if (!listSlots[idx]) {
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
                                            if (money >= priceTable[cursorIndex][shopCursor - rowOffset]) {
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
                                                    shopCursor = listSlots.length - 1;
                                                }
                                            } while (listSlots[shopCursor]);
                                        } else if ((keyState & 0x2040) != 0) {
                                            do {
                                                if (++shopCursor > listSlots.length - 1) {
                                                    shopCursor = 0;
                                                }
                                            } while (listSlots[shopCursor]);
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
                                        if (money >= priceTable[cursorIndex][shopCursor - rowOffset]) {
                                            listSlots[shopCursor] = true;
                                            money -= priceTable[cursorIndex][shopCursor - rowOffset];
                                            setLabels(100, 101);
                                            subState = 0;
                                            markEvent(true);
                                            // Bought gear is worn at once: items 0 and 3 on the
                                            // head, 1 on the feet and 2 on the body.
                                            if (cursorIndex == 3) {
                                                switch (shopCursor) {
                                                    case 0:
                                                    case 3:
                                                        gearHead = shopCursor;
                                                        break;
                                                    case 1:
                                                        gearFeet = shopCursor;
                                                        break;
                                                    case 2:
                                                        gearBody = shopCursor;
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
                                    handleActionKeys();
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
                                                    restartMusic();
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
                                            markEvent(true);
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
                                    enterScreen(8);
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
                            if ((keyState & 0x10000) != 0 && !creditsReturn) {
                                changeScreen(8);
                                break;
                            }
                            if ((keyState & 0x10000) != 0 && creditsReturn) {
                                enterScreen(19);
                                break;
                            }
                            if ((keyState & 0xc020) != 0) {
                                if (++titleIndex > 2) {
                                    titleIndex = 0;
                                }
                                switch (titleIndex) {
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
                            if (aimReady) {
                                // While aimReady, the map moves by its velocity each tick with x
                                // wrapped into 0..64000, and snaps to the target on tick shotTime.
                                if (cameraX != currentX) {
                                    cameraX += velocityX;
                                }
                                if (cameraY != currentY) {
                                    cameraY += velocityY;
                                }
                                if (cameraX < 0) {
                                    cameraX += 64000;
                                } else if (cameraX > 64000) {
                                    cameraX -= 64000;
                                }
                                if (shotTime == frameCounter) {
                                    cameraX = currentX;
                                    cameraY = currentY;
                                    aimReady = false;
                                }
                                break;
                            }
                            if (mode == 1) {
                                if (frameCounter == 15) {
                                    // stageIndex + 1 << 1 is (stageIndex + 1) * 2, the next
                                    // stage's level entry. At stage 2 it reads stageTable[6].
                                    levelForMap = stageTable[stageIndex + 1 << 1];
                                    computeAimDirection();
                                    break;
                                }
                                // The stage advances only if the map is still aimed at that next
                                // level on the actionDeadline tick. The level just finished is
                                // unlocked.
                                if (actionDeadline == frameCounter && levelForMap == stageTable[stageIndex + 1 << 1]) {
                                    stageScore = 0;
                                    stageIndex++;
                                    unlockedLevels[currentLevel] = true;
                                    currentLevel = stageTable[stageIndex << 1];
                                    energyRestored = false;
                                    lessonDone = false;
                                    if (gameState == 25) {
                                        gameState++;
                                    }
                                    markEvent(true);
                                    resetMap();
                                    inTransition = true;
                                    enterScreen(21);
                                }
                                break;
                            }
                            // Free play picks among levels 0 to 2, and only unlocked levels can
                            // start.
                            if (mode == 0) {
                                if ((keyState & 0x10000) != 0) {
                                    resetMap();
                                    enterScreen(18);
                                    break;
                                }
                                if ((keyState & 0x1010) != 0) {
                                    if (--levelForMap < 0) {
                                        levelForMap = 2;
                                    }
                                    computeAimDirection();
                                    break;
                                }
                                if ((keyState & 0x2040) != 0) {
                                    if (++levelForMap > 2) {
                                        levelForMap = 0;
                                    }
                                    computeAimDirection();
                                    break;
                                }
                                if ((keyState & 0xc020) != 0 && unlockedLevels[levelForMap]) {
                                    currentLevel = levelForMap;
                                    mode = 0;
                                    enterScreen(11);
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
                                    handleActionKeys();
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
                                        dialogOpen = false;
                                        inBackground = false;
                                        break screens;
                                    }
                                    if ((keyState & 0xc020) != 0) {
                                        if (cursorIndex == 0) {
                                            dialogOpen = false;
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
                                        markEvent(true);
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
                                    markEvent(true);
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
                            initBoard();
                        }
                        if ((keyBuffer & 0xffffff) == 280201 && screenId == 11) {
                            // Puts the ball at y 768 on the half away from player 0, at x ±9536
                            // (half of 19072), with one side a point short of the set. lastX is
                            // set 128 lower so the next tick sees no crossing.
                            lastHitter = 2;
                            points[0] = pointsToWin - 1;
                            ballHigh = false;
                            subState = 1;
                            ball.prevPos[0] = (units[0].x < 0 ? 1 : -1) * 19072 / 2;
                            ball.prevPos[1] = 768;
                            ball.prevPos[2] = 6592;
                            ball.lastX = ball.prevPos[0] - 128;
                            ball.setPosition(ball.prevPos[0], ball.prevPos[1], ball.prevPos[2]);
                        }
                        if ((keyBuffer & 0xffffff) == 398114 && screenId == 11) {
                            lastHitter = 0;
                            points[1] = pointsToWin - 1;
                            ballHigh = false;
                            subState = 1;
                            ball.prevPos[0] = (units[0].x < 0 ? 1 : -1) * 19072 / 2;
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
                            forcedScript = !forcedScript;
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
}
