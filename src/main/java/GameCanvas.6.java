import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // --- Static Variables ---
    public static final int[] tileMasks = new int[] {
            8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024};
    private static int[] bonusIds;
    static final int[] levelCaps;
    private static int[][] animTable;
    static int subState, animFrame;
    static int actionDeadline;
    private static Sprite lifeSprite;
    private static int comboStep;
    static Marker[] actorSlots;
    private static int dropX, digitHeight, flagCount, p0Value, p1Value;
    private static boolean meterDone, crashed;
    private static int[][] sparks;
    private static Image[] spriteImages;
    static Actor[] units;
    static Ball ball;
    private static int offsetX, offsetY;

    static int[] pendingEvent;

    static int aiState, aiRoll, accentIndex, aiDelay;
    private static boolean scored, penalized;
    private static int countdown;
    static int ballX, ballY;
    private static boolean dirUp;
    private static int[] setScores;
    private static int maxLaps, funds;
    private static int[] playerFlags;
    private static int mode2;
    static boolean inMenuOverlay;
    static boolean dropping;
    private static int[] bonusPoints;
    // side of ball
    static int currentSide;
    static int[] ballOwner;
    static int rank, ballHeight;
    static int hitFlag, attackMode, lastSide, changeTarget, ballSide;
    static boolean pitStop;
    static int activeCar, gate;
    private static int lapDelta;
    static int frameCounter;
    private static int[] actionSlots;
    private static int comboCode;
    private static boolean loading;
    private static int idleStart;
    static int mode;
    private static boolean hintsEnabled;
    private static int levelIndex;
    private static boolean bonusDone;
    static int activeSlot;
    private static int penaltyCount, hitCount, coinCount, keyCount, easyWins;
    private static int hudLevel, distance, extraWins, boost, changeProgress;
    static int bestLevel, gameState;
    private static boolean[] playerAvailable, badgeFlags;
    private static boolean badgeUnlocked;

    private static int bgIndex;
    private static int[][] board;
    private static int coinsTotal, bonusPointer, animCode;
    private static int barFillX, barDir;
    private static boolean noticeActive;
    private static int clockBase;
    private static int clockEnd;
    private static boolean clockRunning;
    private static int clockTicks, hintMode;

    private static int[][] posGrid, gridPoints;
    private static int[] curPos;
    private static int[] spawnY;

    private static int animTimer, spawnOffset;
    static int baseX, baseY;
    private static int boxX, boxY;
    static int round;
    private static int logOffset;
    private static boolean forcedScript, scriptActive;
    private static boolean hasNewCell;

    /**
     * Advances the serve sequence one step per call for aiState 2, 3, 4 and 6; other values leave
     * it unchanged.
     */
    static void updateCarState() {
        Actor car = units[ballOwner[currentSide]];
        switch (aiState) {
        case 2:
            scored = false;
            penalized = false;
            aiState++;
            if (Math.abs(car.x) == 25216) {
                aiRoll = 1;
            }
            if (aiRoll == 1) {
                // Aims at the half opposite the car: car.x = 25216 gives ballX = -8036, and car.x
                // = 0 gives 0.
                ballX = 8036 * ((-car.x > 0 ? 1 : (-car.x < 0 ? -1 : 0)));
            } else {
                ballX = 8036 * ((-car.x > 0 ? 1 : (-car.x < 0 ? -1 : 0)));
            }
            ballY = 6592;
            break;
        case 3:
            // The serve counts as in only when ballY is within 2304..10880 and |ballX| is within
            // 8036..19072; otherwise scored is set.
            if (ballY <= 10880 && ballY >= 2304 && Math.abs(ballX) <= 19072
                    && Math.abs(ballX) >= 8036) {
                scored = false;
            } else {
                scored = true;
            }
            aiState++;
            aiDelay = 0;
            dirUp = true;
            break;
        case 4:
            accentIndex = 16;
            // penalized is set only when aiDelay is exactly 10 at this step.
            if (aiDelay == 10 && !scored) {
                penalized = true;
            }
            aiState++;
            countdown = 0;
            break;
        case 6:
            aiState++;
            if (accentIndex == 6 && !scored) {
                penalized = true;
            }
            if (aiRoll == 1) {
                car.setAction(5);
            } else {
                car.setAction(4);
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
    private static boolean placeSprite(int x, int y, int frame) {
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

    private static void drawSprites(Graphics graphics) {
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
            if (playerFlags[0] == 2 || playerFlags[1] == 2) {
                changeStage(5);
                stage = 5;
                break;
            }
            penalized = false;
            idleStart = frameCounter;
            units[0].spawn(-15892, 3733, 0, 0, 2);
            units[1].spawn(-9535, 9449, 0, 0, 2);
            units[2].spawn(15892, 3733, 0, 1, 2);
            units[3].spawn(9535, 9449, 0, 1, 2);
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
            if (currentSide == 0) {
                units[ballOwner[currentSide]].setPosition(
                        -(25216 + baseX - 6144 - 640), 0, 2304 + baseY);
                // Picks the serving unit's partner in the same pair. For owner 3 with team 1 this
                // gives (4 % 2) + 2 = 2, and for owner 0 with team 0 it gives 1.
                units[((ballOwner[currentSide] + 1) % 2) +
                        (units[ballOwner[currentSide]].team << 1)].setPosition(
                        -9535, 0, 9449);
                units[ballOwner[currentSide]].timer = 0;
            } else {
                units[ballOwner[currentSide]]
                        .setPosition(25216 + baseX - 6144 - 640, 0,
                                10878 - baseY);
                units[((ballOwner[currentSide] + 1) % 2) +
                        (units[ballOwner[currentSide]].team << 1)].setPosition(9535, 0,
                        9449);
                units[ballOwner[currentSide]].timer = 0;
            }
			units[ballOwner[currentSide]].setAction(2);
            // Snaps unit 0 to exactly plus or minus 25216, keeping its sign. updateCarState
            // compares Math.abs(car.x) with 25216 to set aiRoll, and the setPosition above only
            // lands there when baseX is 6784.
            if (ballOwner[currentSide] == 0) {
                units[0].x = (units[0].x > 0 ? 1
                        : (units[0].x < 0 ? -1 : 0)) * 25216;
            }
            if (ballOwner[currentSide] == 0 && round == 1 && gameState < 11) {
                int bonusLine = 18;
                boxX = 36;
                boxY = bonusLine;
                gameState = 11;
            }
            ball.setPosition(currentSide == 0 ? -28160 : 28160, 0,
                    0);
            ball.trail[4][0] = 0;
            ball.trail[4][1] = 0;
            for (int i = 0; i < 4; i++) {
                units[i].speed = 0;
                if (units[i].powered) {
                    units[i].power = 0;
                }
                units[i].powered = false;
                units[i].stun = 0;
            }
            offsetX = -160;
            attackMode = 0;
            changeTarget = -1;
            activeCar = -1;
            ballSide = (currentSide + 1) % 2;
            subState = 0;
            // updateCarState acts only when aiState is 2, 3, 4 or 6. Starting at 1 leaves the
            // machine idle until something else advances it.
            if (ballOwner[currentSide] == 0) {
                aiState = 2;
            } else {
                aiState = 1;
            }
            aiRoll = 0;
            ballHeight = 0;
            hitFlag = -1;
            // No default combo is chosen while loading, so initRace's first call to stage 0 claims
            // no slot. Resetting comboCode to -1 afterwards makes the next serve choose again.
            if (comboCode == -1 && !loading) {
                if (currentSide == 0) {
                    comboCode = 9;
                } else {
                    comboCode = 10;
                }
            }
            if (comboCode != -1 && mode != 3 && subState != 7) {
                claimSlot(comboCode);
            }
            comboCode = -1;
            pitStop = false;
            dropping = false;
            actorSlots[5].setFrame(-1);
            actorSlots[6].setFrame(-1);
            inMenuOverlay = false;
            setPending(ballOwner[currentSide], -1);
            break;
        case 2: {
            if (currentSide == 0) {
                playMusic(8);
            } else {
                playMusic(26);
            }
            Actor car = units[lastSide];
            int side = currentSide;
            setPending(side, side + 1);
            // lapDelta counts a streak: it is positive for consecutive side 0 points and negative
            // for side 1, and it restarts when the other side scores. Three side 0 points give 3;
            // a side 1 point after that gives 0 and then -1.
            if (side == 0) {
                if (lapDelta < 0) {
                    lapDelta = 0;
                }
                lapDelta++;
                units[0].setAction(12);
                units[1].setAction(12);
                units[2].setAction(13);
                units[3].setAction(13);
            } else {
                if (lapDelta > 0) {
                    lapDelta = 0;
                }
                lapDelta--;
                units[2].setAction(12);
                units[3].setAction(12);
                units[0].setAction(13);
                units[1].setAction(13);
            }
            int roll = randomRange(0, 99);
            // A hint is shown for ball height 3 or 4 when the scoring side matches the car's half
            // (x > 0 means side 1) and roll is below 50. It is also shown for heights 5, 8 or 13
            // when roll is below 25.
            if (hintsEnabled && (((ballHeight == 4 || ballHeight == 3) &&
                    side == (car.x > 0 ? 1 : 0) &&
                    roll < 50)
                    ||
                    ((ballHeight == 8 || ballHeight == 5 ||
                            ballHeight == 13) &&
                            roll < 25))) {
                animFrame = 3;
                actionDeadline = frameCounter + 30;
                if (side == 0) {
                    if (lapDelta > 2) {
                        hintMode = 4;
                    } else {
                        if (car.powered) {
                            hintMode = 3;
                        } else if (ballHeight == 13 || ballHeight == 11 ||
                                ballHeight == 12) {
                            hintMode = 2;
                        } else {
                            hintMode = 5;
                        }
                    }
                } else {
                    // Only a side 1 streak beyond -2 is reset here. A side 0 streak keeps growing.
                    if (lapDelta < -2) {
                        hintMode = 9;
                        lapDelta = 0;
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
                animFrame = 0;
                actionDeadline = frameCounter + 30;
            }
            dropX = -20;
            digitHeight = -30;
            meterDone = false;
            crashed = false;
            flagCount = 0;
            // These are the scores to display after this point. setScores itself is not changed
            // here.
            p0Value = setScores[0];
            p1Value = setScores[1];
            if (side == 0) {
                p0Value++;
            } else {
                p1Value++;
            }
            break;
        }
        case 3:
            clockEnd = clockBase;
            clockTicks = 0;
            clockRunning = false;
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
                hasNewCell = false;
                penaltyCount++;
                hitCount++;
                activeSlot++;
                boolean firstFlag;
                if (firstFlag = (playerFlags[0] == 2)) {
                    coinCount++;
                } else {
                    keyCount++;
                }
                // activeSlot has already been incremented, so this reads the entry for its
                // previous value.
                bonusPointer = bonusIds[activeSlot - 1];
                if (forcedScript) {
                    bonusPointer = 7;
                }
                switch (bonusPointer) {
                case 0: {
                    boolean copy = firstFlag;
                    // board is used as a ring. bgIndex is pre-incremented and wraps from 81 to 0,
                    // while coinsTotal counts stored rows and stops at 81.
                    if (++bgIndex > 81) {
                        bgIndex = 0;
                    }
                    board[bgIndex][0] = copy ? 0 : 1;
                    board[bgIndex][1] = distance;
                    board[bgIndex][2] = easyWins;
					board[bgIndex][3] = hudLevel;
					board[bgIndex][4] = extraWins;
					board[bgIndex][5] = boost;
					board[bgIndex][6] = bonusPoints[2];
					board[bgIndex][7] = pickSlotIndex(copy);
					board[bgIndex][8] = levelIndex;
                    board[bgIndex][9] = copy ? 1 : 0;
                    if (++coinsTotal > 81) {
                        coinsTotal = 81;
                    }
					bonusPointer = 0;
					addRoundBonus();
					break;
				}

                case 1:
					animCode = pickSlotIndex(firstFlag);
					addRoundBonus();
					break;

                case 2: {
                    // Unlocks at most one entry per call: the first one still unavailable.
                    for (int ii = 0; ii < playerAvailable.length; ii++) {
                        if (!playerAvailable[ii]) {
                            playerAvailable[ii] = true;
                            hasNewCell = true;
                            badgeFlags[ii] = true;
                            badgeUnlocked = true;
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
                if (gameState < 11) {
					gameState = 11;
				} else if (gameState == 21 || gameState == 23 || gameState == 28) {
					gameState += 1;
				}
                if ((changeProgress -= 10) < 0) {
                    changeProgress = 0;
				}
				syncRecordStore(true);
			}

			stopLoop();
			if (playerFlags[0] == 2) {
				claimSlot(6);
				playMusic(1);
			} else {
				claimSlot(7);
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
            posGrid = new int[4][2];
            gridPoints = new int[4][2];
            curPos = new int[4];
            spawnY = new int[4];
            animTimer = 0;
            spawnOffset = -8;
            if (subState == 8) {
                posGrid[0][0] = -14592;
                posGrid[0][1] = 33280;
                posGrid[1][0] = -14592;
                posGrid[1][1] = 40960;
                posGrid[2][0] = 45312;
                posGrid[2][1] = 33280;
                posGrid[3][0] = 45312;
                posGrid[3][1] = 40960;
            } else {
                posGrid[0][0] = 30720;
                posGrid[0][1] = 33280;
                posGrid[1][0] = 30720;
                posGrid[1][1] = 40960;
                posGrid[2][0] = 0;
                posGrid[2][1] = 33280;
                posGrid[3][0] = 0;
                posGrid[3][1] = 40960;
            }
            gridPoints[0][0] = 4480;
            gridPoints[0][1] = 33280;
            gridPoints[1][0] = 10240;
            gridPoints[1][1] = 40960;
            gridPoints[2][0] = 26240;
            gridPoints[2][1] = 33280;
            gridPoints[3][0] = 20480;
            gridPoints[3][1] = 40960;
            if (subState == 8) {
                curPos[0] = -1;
                curPos[1] = -1;
                // 160 + 160 + 1 = 321.
                curPos[2] = 160 + 160 + 1;
                curPos[3] = 160 + 160 + 1;
            } else {
                curPos[0] = 0;
                curPos[1] = 160;
                curPos[2] = 160;
                curPos[3] = 320;
            }
            spawnY[0] = 0;
            spawnY[1] = 28;
            spawnY[2] = 260;
            spawnY[3] = 320;
            offsetX = 0;
            setLabels(-1, -1);
            if (stage == 7) {
                playLooped(1, 1);
            }
            break;
        }
        // Stages 3 and 6 set their own labels, and modes 3 and 7 keep whatever labels are already
        // showing.
        if (stage != 3 && mode != 3 && mode != 7 && stage != 6) {
            setLabels(77, -1);
        }
        // subState always ends as the stage actually handled, so it is 5 after the redirect from
        // stage 0.
        subState = stage;
    }

    // --- Game Flow Methods ---
    private static void initRace() {
        round = 0;
        loading = true;
        comboStep = -1;
        offsetX = 0;
        for (int i = 0; i < 3; i++) {
            actionSlots[i] = -1;
        }
        comboCode = -1;
        (playerFlags = new int[2])[0] = 0;
        playerFlags[1] = 0;
        (setScores = new int[2])[0] = 0;
        setScores[1] = 0;
        maxLaps = 7;
        funds = 10;
        mode2 = 1;
        currentSide = 0;
        (ballOwner = new int[2])[0] = 0;
        ballOwner[1] = 3;
        rank = 0;
        for (int i = 0; i < 4; i++) {
            units[i].power = 0;
        }
        // Stage 0 runs while loading is still true, and outside mode 3 stage 7 then replaces
        // subState.
        changeStage(0);
        if (mode == 3) {
            setupRound();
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
        if (pendingEvent == null) {
            pendingEvent = new int[3];
        }
        pendingEvent[0] = code;
        pendingEvent[1] = value;
        pendingEvent[2] = 0;
    }

    /**
     * activeCar is cleared even when no car was active.
     */
    static void releaseActiveCar() {
        if (activeCar != -1) {
            units[activeCar].release();
        }
        activeCar = -1;
    }

    static void markEvent(int target) {
        attackMode++;
        changeTarget = target;
    }

    static void resetFlags() {
        ball.highlighted = false;
        for (int i = 0; i < 4; i++) {
            units[i].highlighted = false;
        }
    }

    /**
     * A notice arriving while another is active, or in mode 3, is dropped, not queued.
     */
    static void queueNotice(int notice) {
        if (!noticeActive && mode != 3) {
            barFillX = -50;
            animCode = notice;
            noticeActive = true;
            barDir = 0;
        }
    }

}
