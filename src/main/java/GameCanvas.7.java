import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also runs as a Runnable. Its game and display state live in static fields, so they
 * are shared by every instance and read by the drawing code without an object.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] tileMasks = {0x1F80, 0x2b00, 0xb00, 0x1700, 0x3180, 0x980, 0x680, 0x680, 0x400};
    private static int[] sideOffsets = {0, 1, 1, 0, 2, 0};
    private static int[][] statTable = {{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92},
            {62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93}, {64, 171, 90, 57, 89},
            {66, 172, 90, 59, 90}};
    private static int[][] itemTable;
    static final int[] levelCaps;
    private static int[][] animTable;
    static final int[][] gravityTable;
    private static int[][] cellGrid;
    static int screenId;
    static int subState;
    static int screenValue;
    static int stateValue;
    static boolean screenFlag;
    private static boolean stateFlag;
    static int cursorIndex;
    private static Sprite hudSprite;
    static Sprite textRenderer;
    private static Sprite symbolFont;
    private static Sprite cursorSprite;
    private static Sprite backgroundSprite;
    private static Sprite lifeSprite;
    static Sprite ballSprites;
    private static Sprite doorSprite;
    static Sprite keySprite;
    private static Sprite exitSprite;
    private static Sprite extraSprite;
    private static Sprite buttonSprites;
    private static Sprite arrowSprites;
    private static Sprite auxSprite;
    static Sprite[] actorSheets;
    private static Image bottomImage;
    private static Marker playerSprite;
    private static int comboStep;
    static Marker[] actorSlots;
    private static Marker[] drawOrder;
    private static Sprite digitFont;
    private static int dropX;
    private static int digitHeight;
    private static int p0Value;
    private static int p1Value;
    private static boolean crashed;
    static Actor[] units;
    static Ball ball;
    private static int offsetX;
    private static int offsetY;
    static boolean autoPlay;
    static int aiState;
    static int accentIndex;
    static int aiDelay;
    private static boolean penalized;
    static int ballX;
    static int ballY;
    private static int[] setScores;
    private static int[] playerFlags;
    static boolean inMenuOverlay;
    static int spawnKind;
    private static int frameCounter3;
    private static int subCounter;
    static boolean dropping;
    static int selectedOption;
    static int lineSpacing;
    static int markerMode;
    private static int[] activePlayers;
    static int currentSide;
    static int[] ballOwner;
    static int ballType2;
    static int attackMode;
    static int ballSide;
    static int activeCar;
    static boolean targetFront;
    static boolean targetOverride;
    static int frameCounter;
    private static int[] actionSlots;
    private static boolean optionFlag;
    static int ballType;
    static int settingValue;
    static int mode;
    static boolean firstRun;
    private static boolean displayFlag;
    private static boolean inputFlag;
    static int menuValue;
    private static String playerName;
    static int menuIndex;
    static int menuCount;
    static int gameState;
    private static int bonusPointer;
    private static int animCode;
    private static int barFillX;
    private static boolean showBanner;
    private static int clockBase;
    private static int logWriteIndex;
    private static int clockEnd;
    private static boolean clockRunning;
    private static short[][] collisionMap;
    private static int hintMode;
    static int lastHitTick;
    static int pendingMode;
    private static boolean[] keysHeld;
    private static boolean allPartsDone;
    static boolean showHitMessage;
    private static boolean hintSuppressed;
    static int frameCounter2;
    static int rallyTicks;
    private static int animTimer;
    private static boolean inSkillsScreen;
    private static int selectedPlayer;
    private static int selectedRow;
    private static boolean inAiScreen;
    static int lockZone;
    static int lockPixels;
    static int baseX;
    static int baseY;
    static int distLimit;
    private static int boxX;
    private static int boxY;
    static boolean cheatEnabled;
    private static Graphics graphics;
    static int keyState;
    static int heldKeys;
    private static String[][] stringTable;
    private static int logOffset;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelX;
    private static int panelY;
    private static int lineHeight;

    /**
     * Paints one frame into the graphics field, chosen by subState. subState 3 replays a logged
     * frame and returns. Otherwise the match scene and HUD are drawn unless a debug screen is
     * open. The debug screens also read keyState and heldKeys and change unit values while
     * drawing. The subState 6, 7 and 8 and boxX overlays are drawn last, on top of everything.
     */
    private static void drawFrame() {
        switch (subState) {
            case 3:
                // replays one recorded frame of the entity log
                short[] record;
                // Row clockEnd of the ring written by the live branch below. x was stored relative
                // to offsetX and the current offsetX is added back, so the replay follows the
                // current camera.
                record = collisionMap[clockEnd];
                drawTransition();
                drawCursor();
                drawCursorAt(0);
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
                            keySprite.drawSprite(graphics, shadowFrame, x, shadowY, flip);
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
                                    drawCursorAt(1);
                                sheet.setPalette(palette);
                                sheet.drawPart(part, partFrame, x, y, flip);
                                if (highlightSlot == slot && !highlightBefore)
                                    drawCursorAt(1);
                            } catch (Exception exception1) {
                            }
                        }
                    }
                    slotIndex++;
                }
                drawCursorAt(2);
                graphics.setColor(0);
                // Black bars over the top 16 px and bottom 38 px of the 240x320 area frame the
                // replay before its controls are drawn on top.
                graphics.fillRect(0, 0, 240, 16);
                graphics.fillRect(0, 282, 240, 38);
                exitSprite.drawSprite(graphics, 1, 240, 19, 0);
                if (!clockRunning)
                    exitSprite.drawSprite(graphics, 2, 240, 19, 0);
                else
                    exitSprite.drawSprite(graphics, 3, 240, 19, 0);
                // Blinks: shown for 6 frames out of every 12.
                if (frameCounter % 12 < 6)
                    exitSprite.drawSprite(graphics, 0, 10, 10, 0);
                textRenderer.setPalette(6);
                textRenderer.drawTextBlock(stringTable[1][hintMode], 141, 301, 3);
                buttonSprites.drawSprite(graphics, 0, 34, 300, 0);
                // Returning here keeps a replay frame from also drawing the live scene, the debug
                // screens and the overlays below.
                return;
        }
        // On screen 11 with subState 0 or 1 this branch also writes every frame into collisionMap
        // for the replay.
        if (!inSkillsScreen && !inAiScreen) {
            drawTransition();
            int imagesize[] = new int[2];
            // Targets show only while ball.distance is under distLimit, which the AI debug screen
            // keeps between 1 and 8. The spot depends on ballType2 and attackMode. ballType2 8
            // also turns the animated ballType 5 into 1.
            if (autoPlay && 0 == ballSide && screenId == 11 && ball.distance < distLimit) {
                if (ballType2 == 8) {
                    projectPoint(imagesize, ball.spots[4][0], 0, ball.spots[4][1]);
                    if (ballType == 5)
                        ballType = 1;
                } else if (attackMode == 1 && ballType2 != 11 && ballType2 != 12)
                    projectPoint(imagesize, ball.spots[3][0], 0, ball.spots[3][1]);
                else if (attackMode == 2 && targetFront || targetOverride && attackMode == 1)
                    projectPoint(imagesize, ball.spots[0][0], 0, ball.spots[0][1]);
                else if (!(ball.spots[4][0] > 0))
                    projectPoint(imagesize, ball.spots[1][0], 0, ball.spots[1][1]);
                else
                    projectPoint(imagesize, ball.spots[2][0], 0, ball.spots[2][1]);
                offsetByCamera(imagesize);
                // With dropping and markerMode 0, three markers lineSpacing apart are drawn.
                // selectedOption 0, 1 or 2 puts the projected point at the top, middle or bottom
                // of the column. With lineSpacing 10 and option 1, for example, the markers sit at
                // y-10, y and y+10.
                if (dropping && markerMode == 0)
                    if (selectedOption == 0) {
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1], 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] + lineSpacing, 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] + (lineSpacing << 1), 0);
                    } else if (selectedOption == 1) {
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] - lineSpacing, 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1], 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] + lineSpacing, 0);
                    } else {
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] - (lineSpacing << 1), 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1] - lineSpacing, 0);
                        ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1], 0);
                    }
                else if (ballType != 5)
                    ballSprites.drawSprite(graphics, ballType, imagesize[0], imagesize[1], 0);
                else
                    ballSprites.advanceAnimation(graphics, imagesize[0], imagesize[1]);
            }
            if (subState == 0 && currentSide == 0 && aiState == 3 && ballOwner[currentSide] == 0) {
                projectPoint(imagesize, ballX, 0, ballY);
                offsetByCamera(imagesize);
                // Inside the zone of ballY 2304 to 10880 and |ballX| 8036 to 19072 the marker uses
                // palette 1. The same test below switches back to palette 0, so later ballSprites
                // draws keep their colours.
                if (ballY <= 10880 && ballY >= 2304 && Math.abs(ballX) <= 19072 && Math.abs(ballX) >= 8036)
                    ballSprites.setPalette(1);
                // Frames 5 to 8 cycle with frameCounter.
                ballSprites.drawSprite(graphics, 5 + frameCounter % 4, imagesize[0], imagesize[1], 0);
                if (ballY <= 10880 && ballY >= 2304 && Math.abs(ballX) <= 19072 && Math.abs(ballX) >= 8036)
                    ballSprites.setPalette(0);
            }
            Graphics graphics1 = graphics;
            backgroundSprite.drawSprite(graphics1, 0, 120, 0, 0);
            // Each side shows one mark for a playerFlags value of 1 and two for 2 or more.
            if (playerFlags[0] > 0) {
                backgroundSprite.drawSprite(graphics1, 2, 104, 18, 0);
                if (playerFlags[0] > 1)
                    backgroundSprite.drawSprite(graphics1, 2, 111, 18, 0);
            }
            if (playerFlags[1] > 0) {
                backgroundSprite.drawSprite(graphics1, 2, 134, 18, 0);
                if (playerFlags[1] > 1)
                    backgroundSprite.drawSprite(graphics1, 2, 127, 18, 0);
            }
            if (screenId == 2) {
                // On screen 2, the score of the side named by currentSide is shown one lower
                // unless crashed is set.
                cursorSprite.drawFrame(graphics1, setScores[0] - (currentSide == 0 && !crashed ? 1 : 0), 102, 2, 0);
                cursorSprite.drawFrame(graphics1, setScores[1] - (currentSide == 1 && !crashed ? 1 : 0), 124, 2, 0);
            } else {
                // Scores 0 and 6 are drawn 2 px further left on the left side and 1 px on the
                // right side than other scores.
                if (setScores[0] == 0 || setScores[0] == 6)
                    cursorSprite.drawFrame(graphics1, setScores[0], 102, 2, 0);
                else
                    cursorSprite.drawFrame(graphics1, setScores[0], 104, 2, 0);
                if (setScores[1] == 0 || setScores[1] == 6)
                    cursorSprite.drawFrame(graphics1, setScores[1], 124, 2, 0);
                else
                    cursorSprite.drawFrame(graphics1, setScores[1], 125, 2, 0);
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
                textRenderer.drawText(graphics, stringTable[0][30 + units[activePlayers[0]].nameIndex], 26, 10, 3);
            }
            if (units[activePlayers[0]].energy == 100)
                backgroundSprite.drawSprite(graphics, 3, 26, 17, 0);
            if (units[activePlayers[1]].energy < 100) {
                graphics.setColor(13369446);
                textRenderer.setPalette(4);
            } else {
                graphics.setColor(16711680);
                textRenderer.setPalette(4);
            }
            barWidth = (46 * units[activePlayers[1]].energy) / 100;
            graphics.fillRect(52, 13, barWidth, 3);
            textRenderer.drawText(graphics, stringTable[0][30 + units[activePlayers[1]].nameIndex], 76, 10, 3);
            if (units[activePlayers[1]].energy == 100)
                backgroundSprite.drawSprite(graphics, 3, 75, 17, 0);
            if (units[activePlayers[2]].energy < 100) {
                graphics.setColor(13369446);
                textRenderer.setPalette(4);
            } else {
                graphics.setColor(16711680);
                textRenderer.setPalette(4);
            }
            barWidth = (46 * units[activePlayers[2]].energy) / 100;
            graphics.fillRect(142, 13, barWidth, 3);
            textRenderer.drawText(graphics, stringTable[0][30 + units[activePlayers[2]].nameIndex], 170, 10, 3);
            if (units[activePlayers[2]].energy == 100)
                backgroundSprite.drawSprite(graphics, 3, 165, 17, 0);
            if (units[activePlayers[3]].energy < 100) {
                graphics.setColor(13369446);
                textRenderer.setPalette(4);
            } else {
                graphics.setColor(16711680);
                textRenderer.setPalette(4);
            }
            barWidth = (46 * units[activePlayers[3]].energy) / 100;
            graphics.fillRect(191, 13, barWidth, 3);
            textRenderer.drawText(graphics, stringTable[0][30 + units[activePlayers[3]].nameIndex], 214, 10, 3);
            if (units[activePlayers[3]].energy == 100)
                backgroundSprite.drawSprite(graphics, 3, 214, 17, 0);
            drawCursor();
            // In mode 3, units 2 and 3 are hidden except in gameState 4 or 5, or in gameState 1
            // with cursorIndex 1. The minimap test further down repeats this condition and has to
            // stay in step with it.
            boolean showAll = !(mode == 3 && gameState != 4 && gameState != 5 && (gameState != 1 || cursorIndex != 1));
            boolean writeLog = screenId == 11 && (subState == 1 || subState == 0);
            for (int l = 0; l < 4; l++) {
                if (l >= 2 && !showAll) {
                    continue;
                }
                Actor actor = units[l];
                Graphics graphics2 = graphics;
                // superState 15 to 18 map to shadow frames from 1 onward, 12 per state: superState
                // 16 with subState 3 gives frame 16. Any other superState uses frame 0. The log
                // writer uses the same formula.
                int frame = actor.superState < 15 || actor.superState > 18 ? 0 : 1 + (actor.superState - 15) * 12 + actor.subState;
                int posx0 = actor.pos[0];
                int posy0 = actor.shadowY;
                int flip0 = actor.flip;
                keySprite.drawSprite(graphics2, frame, posx0, posy0, flip0);
                if (cheatEnabled) {
                    graphics2.setColor(0xff0000);
                    // The >>7 turns baseX and baseY into pixels. The box is centred on the unit
                    // and measures (2*baseX)>>7 by (2*baseY)>>7; baseX 1280 gives a width of 20
                    // px.
                    graphics2.drawRect(actor.pos[0] - (baseX >> 7), actor.shadowY - (baseY >> 7), (baseX << 1) >> 7, (baseY << 1) >> 7);
                }
            }

            Ball ball = GameCanvas.ball;
            Graphics graphics1_1 = graphics;
            graphics1 = graphics;
            Ball ball1 = ball;
            // A heading of 10240 or more selects shadow frame 58, otherwise 59. The log writer
            // uses the same rule.
            int shadowFrame = ball.heading >= 10240 ? 58 : 59;
            keySprite.drawSprite(graphics1, shadowFrame, ball1.pos[0], ball1.shadowYs[0], 0);

            if (dropping) {
                // While dropping and slot 6 is active, the ball gets two more shadows, at
                // shadowYs[1] and shadowYs[2].
                for (int slot = 0; slot < 2; slot++) {
                    Marker marker;

                    if ((marker = actorSlots[6]).superState >= 0) {
                        keySprite.drawSprite(graphics1_1, shadowFrame, ball1.pos[0], ball1.shadowYs[slot + 1], 0);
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
                for (; insertAt < count && drawOrder[insertAt].worldY > marker.worldY; insertAt++) ;
                for (int j2 = count; j2 > insertAt; j2--)
                    drawOrder[j2] = drawOrder[j2 - 1];

                drawOrder[insertAt] = marker;
                count++;
            }

            drawCursorAt(0);
            for (int i = 0; i < count; i++) {
                // Logging comes before the showAll skip below, so units hidden in this frame are
                // still recorded and appear in the replay. An inactive slot is stored as id -1,
                // and the offset still advances by 7.
                if (writeLog) {
                    // record the entity for later replay
                    Marker entry;
                    if ((entry = drawOrder[i]).superState >= 0) {
                        // Each logged entry takes 7 shorts: slot id, superState<<8 plus subState,
                        // x relative to offsetX, pos[1], flip<<8 plus palette, shadow frame,
                        // shadow y. Eight entries fill shorts 0 to 55, and shorts 56 and 57 hold
                        // the frame header. The replay in case 3 reads the same offsets, so writer
                        // and reader have to change together.
                        collisionMap[logWriteIndex][logOffset] = (short) entry.slotId;
                        collisionMap[logWriteIndex][logOffset + 1] = (short) ((entry.superState << 8) + entry.subState);
                        collisionMap[logWriteIndex][logOffset + 2] = (short) (entry.pos[0] - offsetX);
                        collisionMap[logWriteIndex][logOffset + 3] = (short) entry.pos[1];
                        collisionMap[logWriteIndex][logOffset + 4] = (short) ((entry.flip << 8) + entry.palette);
                        // Slot 7 gets no shadow fields, and the replay ignores shorts 5 and 6 for
                        // slot 7, so whatever that row held before does not matter. Slots below 4
                        // use the same frame formula as the live shadow pass above; the others use
                        // the ball shadow rule.
                        if (entry.slotId != 7) {
                            if (entry.slotId < 4) {
                                collisionMap[logWriteIndex][logOffset + 5] = (short) (entry.superState < 15 || entry.superState > 18 ? 0 : 1 + (entry.superState - 15) * 12 + entry.subState);
                                collisionMap[logWriteIndex][logOffset + 6] = (short) units[entry.slotId].shadowY;
                            } else {
                                collisionMap[logWriteIndex][logOffset + 5] = (short) (entry.heading >= 10240 ? 58 : 59);
                                collisionMap[logWriteIndex][logOffset + 6] = (short) ball.shadowYs[entry.slotId - 4];
                            }
                        }
                    } else
                        collisionMap[logWriteIndex][logOffset] = -1;
                    logOffset += 7;
                }
                // Units 2 and 3 are skipped here when hidden, but their entries have already been
                // logged.
                if (drawOrder[i].slotId >= 2 && !showAll && drawOrder[i].slotId != 4)
                    continue;
                // Slot 4 is the ball. With farSide, cursor layer 1 goes under the ball, otherwise
                // over it. The log header records the same choice.
                if (drawOrder[i].slotId != 4)
                    drawOrder[i].draw(graphics);
                else if (!ball.farSide) {
                    ball.draw(graphics);
                    drawSprites(graphics);
                    drawCursorAt(1);
                } else {
                    drawCursorAt(1);
                    ball.draw(graphics);
                    drawSprites(graphics);
                }
            }

            drawCursorAt(2);
            if (writeLog) {
                // The offset is reset only after all eight entries, so the next logged frame
                // starts again at short 0.
                logOffset = 0;
                // This local shadows the static subState and leaves it unchanged. It only picks
                // the highlight slot stored in short 56: 4 by default, or 5 or 6 while dropping
                // with slot 5 active, depending on ball.farSide and selectedOption.
                int subState = 4;
                if (dropping && actorSlots[5].superState >= 0) {
                    if (ball.farSide) {
                        if (selectedOption != 2)
                            subState = 6;
                    } else {
                        if (selectedOption != 0)
                            subState = 5;
                    }
                }
                // A high byte of 1 means ball.farSide, so the replay draws cursor layer 1 before
                // the highlighted part, as the live loop does for the ball. Short 57 keeps the
                // camera x of that frame.
                collisionMap[logWriteIndex][56] = (short) (((ball.farSide ? 1 : 0) << 8) + subState);
                collisionMap[logWriteIndex][57] = (short) offsetX;
                // The log is a ring of 70 rows. When the write index catches up with clockBase,
                // clockBase moves one row on, so it always names the oldest row the next write
                // will not overwrite. clockEnd, the row case 3 replays, is reset to it. After the
                // first 70 writes, for example, logWriteIndex is back at 0 and clockBase and
                // clockEnd become 1.
                if (++logWriteIndex >= 70)
                    logWriteIndex = 0;
                if (logWriteIndex == clockBase) {
                    if (++clockBase >= 70)
                        clockBase = 0;
                    clockEnd = clockBase;
                }
            }
            graphics.setColor(0);
            graphics.drawRect(96, 292, 48, 16);
            graphics.fillRect(120, 292, 1, 16);
            // Minimap inside the 48x16 box at (96,292). World x is divided by 6*128 and world y by
            // 4*128, centred on x 120 and counted upward from y 312. worldX 7680 and worldY 5120,
            // for example, land at (130, 302).
            doorSprite.drawSprite(graphics, 2, 120 + (units[0].worldX / 6 >> 7), 312 - (units[0].worldY / 4 >> 7), 0);
            doorSprite.drawSprite(graphics, 0, 120 + (units[1].worldX / 6 >> 7), 312 - (units[1].worldY / 4 >> 7), 0);
            // Same visibility rule as showAll above.
            if (mode != 3 || gameState == 4 || gameState == 5 || gameState == 1 && cursorIndex == 1) {
                doorSprite.drawSprite(graphics, 1, 120 + (units[2].worldX / 6 >> 7), 312 - (units[2].worldY / 4 >> 7), 0);
                doorSprite.drawSprite(graphics, 1, 120 + (units[3].worldX / 6 >> 7), 312 - (units[3].worldY / 4 >> 7), 0);
            }
            if (subState == 1) {
                doorSprite.drawSprite(graphics, 3, 120 + (ball.worldX / 6 >> 7), 312 - (ball.worldY / 4 >> 7), 0);
            }
            // Ball spot 3 is marked only while autoPlay is on, ballSide is 0 and no car is active.
            if (autoPlay && 0 == ballSide && activeCar == -1)
                doorSprite.drawSprite(graphics, 4, 120 + (ball.spots[3][0] / 6 >> 7), 312 - (ball.spots[3][1] / 4 >> 7), 0);
            if (subState == 0 && ballOwner[currentSide] == 0) {
                if (aiState >= 3 && aiState <= 6)
                    doorSprite.drawSprite(graphics, 4, 120 + (ballX / 6 >> 7), 312 - (ballY / 4 >> 7), 0);
            }

            if (inMenuOverlay) {
                if (frameCounter2 == 0 && frameCounter3 * 3 + subCounter < 10)
                    hudSprite.drawText(graphics, stringTable[0][68 + spawnKind], 120, 160, 3);
            } else {
                if (subState == 0 && ballOwner[currentSide] == 0) {
                    // The AI label sits 93 px above the owner: 27 px to its right on side 0 and 47
                    // px to its left on side 1.
                    int ownerX = units[ballOwner[currentSide]].pos[0];
                    int fontY = units[ballOwner[currentSide]].pos[1] - 93;
                    int fontX = currentSide == 0 ? ownerX + 27 : ownerX - 47;
                    switch (aiState) {
                        case 4:
                            textRenderer.setPalette(4);
                            textRenderer.drawText(graphics, stringTable[1][12], fontX, fontY + 40, 20);
                            lifeSprite.drawSprite(graphics, 1 + aiDelay - 1, fontX, fontY, 0);
                            // aiDelay picks both frames: frame aiDelay, then 12 + aiDelay*16/10 -
                            // 1. aiDelay 5 gives frames 5 and 19.
                            lifeSprite.drawSprite(graphics, 12 + (aiDelay << 4) / 10 - 1, fontX, fontY, 0);
                            break;
                        case 5:
                        case 6:
                        case 7:
                            if (penalized)
                                symbolFont.drawText(graphics, stringTable[1][14], 120, fontY - 20, 33);
                            textRenderer.setPalette(4);
                            textRenderer.drawText(graphics, stringTable[1][13], fontX, fontY + 40, 20);
                            lifeSprite.drawSprite(graphics, 1 + aiDelay - 1, fontX, fontY, 0);
                            lifeSprite.drawSprite(graphics, 11, fontX, fontY, 0);
                            if (accentIndex != 0)
                                lifeSprite.drawSprite(graphics, 12 + (accentIndex - 1), fontX, fontY, 0);
                            break;
                        default:
                            break;
                    }
                }
                // Shown while the sprite of action 12 is idle or comboStep is non-negative, and
                // never for action -1.
                if ((actionSlots[0] == 12 && !playerSprite.busy || comboStep >= 0) && actionSlots[0] != -1) {
                    drawSeparator(graphics, 0);
                    if (actionSlots[0] == 12)
                        playerSprite.draw(graphics);
                    if (actionSlots[0] != 12) {
                        // The label slides right 25 px per comboStep: step 2 puts it at x 0 and
                        // step 4 at x 50. Action 8 is lifted 80 px.
                        int labelX = 25 * comboStep - 50;
                        hudSprite.drawText(graphics, stringTable[0][11 + actionSlots[0]], labelX, 160 - (actionSlots[0] != 8 ? 0 : 80), 3);
                    }
                }
                if (units[0].crashedFlag && (units[0].moveType == 3 || units[0].moveType == 4 || units[0].moveType == 8)) {
                    Math.abs(units[0].spin + 1);
                }
            }
            if (showBanner)
                symbolFont.drawText(graphics, stringTable[1][animCode], barFillX, 40, 3);
            if (subState == 2) {
                // comboStep is set to 3 only for this call and then put back, so the value seen
                // outside is unchanged.
                int savedCombo = comboStep;
                comboStep = 3;
                drawSeparator(graphics, 95);
                comboStep = savedCombo;
                // Frame 11 sits between the two totals, which are laid out right to left from 240
                // - dropX - 15. The side named by currentSide shows one less while crashed.
                digitFont.drawFrame(graphics, 11, (240 - dropX - 15) - 40, 80, 0);
                if (currentSide != 0 || !crashed)
                    digitFont.drawFrame(graphics, currentSide != 0 ? p0Value : p0Value - 1, (240 - dropX - 15) - 80, 80, 0);
                if (currentSide != 1 || !crashed)
                    digitFont.drawFrame(graphics, currentSide != 1 ? p1Value : p1Value - 1, 240 - dropX - 15, 80, 0);
                int digitX = (currentSide == 0 ? 80 : 160) - 15;
                // A p0Value of 10 shifts the side 0 digit 7 px left.
                if (p0Value == 10 && currentSide == 0)
                    digitX -= 7;
                digitFont.drawFrame(graphics, currentSide != 0 ? p1Value : p0Value, digitX, digitHeight, 0);
            }
            if (mode == 3) {
                Graphics g = graphics;
                if (gameState <= 1 || gameState % 2 == 0)
                    buttonSprites.drawSprite(g, 0, 21, 298, 0);
                // Blinks every fourth frame for the 60 frames after lastHitTick. The >= 0 test
                // hides it while lastHitTick is ahead of frameCounter.
                if (gameState == 8 && frameCounter % 4 == 0 && frameCounter - lastHitTick < 60 && frameCounter - lastHitTick >= 0)
                    buttonSprites.drawSprite(g, 5, 26, 13, 0);
                if (gameState <= 1 || pendingMode != 0)
                    g.drawImage(bottomImage, 238, 308, 40);
                if (pendingMode == 0)
                    switch (gameState) {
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
                                // Only the first four rows can carry the mark from keysHeld.
                                if (row < 4 && keysHeld[row]) {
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
                if (gameState > 1) {
                    if (gameState % 2 == 0 && pendingMode == 0) {
                        drawPanel(g, 80, 29, 150, 36);
                        if ((frameCounter & 4) != 0) {
                            textRenderer.setPalette(4);
                            textRenderer.drawText(g, (stringTable[1][38]), 155, 49, 33);
                            textRenderer.drawText(g, (stringTable[1][39]), 155, 57, 3);
                        }
                    } else {
                        if (frameCounter2 == 1)
                            hudSprite.drawText(g, stringTable[1][41], 120, 160, 3);
                        else if (frameCounter2 == 2)
                            hudSprite.drawText(g, stringTable[1][42], 120, 160, 3);
                        else if ((frameCounter & 4) != 0 && frameCounter - lastHitTick < 20 && showHitMessage && pendingMode == 0)
                            hudSprite.drawText(g, stringTable[1][40], 120, 160, 3);
                    }
                    // && binds tighter than ||. Even states always show the hint, odd states other
                    // than 5 show it after rallyTicks exceeds 36, and state 5 after 50. Nothing
                    // shows while hintSuppressed is set.
                    if (!hintSuppressed && (gameState % 2 == 0 || gameState % 2 == 1 && rallyTicks > 36 &&
                            gameState != 5 || gameState == 5 && rallyTicks > 50)) {
                        textRenderer.setPalette(4);
                        // Each pair of states shares three strings picked by animCode: gameState 4
                        // or 5 with animCode 2 reads index 24 + 3 + 2 = 29.
                        textRenderer.drawWrappedText(stringTable[1][24 + ((gameState - 2) >> 1) * 3 + animCode], textRenderer.wrapText(stringTable[1][24 + ((gameState - 2) >> 1) * 3 + animCode], 220, 0), 120, 85, 0, -1, 3, false);
                    } else {
                        if (gameState % 2 == 0 && gameState > 1) {
                            textRenderer.setPalette(4);
                            // One fallback string per pair of states, counting from 48: gameState
                            // 4 reads 49.
                            textRenderer.drawWrappedText(stringTable[1][48 + ((gameState - 2) >> 1)], textRenderer.wrapText(stringTable[1][48 + ((gameState - 2) >> 1)], 220, 0), 120, 85, 0, -1, 3, false);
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
            textRenderer.drawText(graphics, ("CHARACTER: ") + stringTable[0][30 + units[selectedPlayer].nameIndex], 120, skin, 17);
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
        } else if (inAiScreen) {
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
                        units[selectedPlayer].blockZones[0] += dir;
                        if (units[selectedPlayer].blockZones[0] < 0) {
                            units[selectedPlayer].blockZones[0] = 100;
                        }
                        if (units[selectedPlayer].blockZones[0] > 100) {
                            units[selectedPlayer].blockZones[0] = 0;
                        }
                        break;
                    case 5:
                        units[selectedPlayer].blockZones[1] += dir;
                        if (units[selectedPlayer].blockZones[1] < 0) {
                            units[selectedPlayer].blockZones[1] = 100;
                        }
                        if (units[selectedPlayer].blockZones[1] > 100) {
                            units[selectedPlayer].blockZones[1] = 0;
                        }
                        break;
                    case 6:
                        units[selectedPlayer].blockZones[2] += dir;
                        if (units[selectedPlayer].blockZones[2] < 0) {
                            units[selectedPlayer].blockZones[2] = 100;
                        }
                        if (units[selectedPlayer].blockZones[2] > 100) {
                            units[selectedPlayer].blockZones[2] = 0;
                        }
                        break;
                    case 7:
                        units[selectedPlayer].rollZones[0] += dir;
                        if (units[selectedPlayer].rollZones[0] < 0) {
                            units[selectedPlayer].rollZones[0] = 100;
                        }
                        if (units[selectedPlayer].rollZones[0] > 100) {
                            units[selectedPlayer].rollZones[0] = 0;
                        }
                        break;
                    case 8:
                        units[selectedPlayer].rollZones[1] += dir;
                        if (units[selectedPlayer].rollZones[1] < 0) {
                            units[selectedPlayer].rollZones[1] = 100;
                        }
                        if (units[selectedPlayer].rollZones[1] > 100) {
                            units[selectedPlayer].rollZones[1] = 0;
                        }
                        break;
                    case 9:
                        units[selectedPlayer].rollZones[2] += dir;
                        if (units[selectedPlayer].rollZones[2] < 0) {
                            units[selectedPlayer].rollZones[2] = 100;
                        }
                        if (units[selectedPlayer].rollZones[2] > 100) {
                            units[selectedPlayer].rollZones[2] = 0;
                        }
                        break;
                    case 10:
                        units[selectedPlayer].rollZones[3] += dir;
                        if (units[selectedPlayer].rollZones[3] < 0) {
                            units[selectedPlayer].rollZones[3] = 100;
                        }
                        if (units[selectedPlayer].rollZones[3] > 100) {
                            units[selectedPlayer].rollZones[3] = 0;
                        }
                        break;
                    case 11:
                        // Unlike the rows above, distLimit is clamped to 1 to 8. It is the
                        // distance bound for the target markers.
                        if ((distLimit += dir) < 1) {
                            distLimit = 1;
                        }
                        if (distLimit > 8) {
                            distLimit = 8;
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
            textRenderer.drawText(graphics, ("CHARACTER: ") + stringTable[0][30 + units[selectedPlayer].nameIndex], 120, skin, 17);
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
            textRenderer.drawText(graphics, ("BLOCK GOOD: ") + units[selectedPlayer].blockZones[0], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 5) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("BLOCK BEFORE: ") + units[selectedPlayer].blockZones[1], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 6) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("BLOCK AFTER: ") + units[selectedPlayer].blockZones[2], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 7) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("ROLL OTHERS BLOCK: ") + units[selectedPlayer].rollZones[0], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 8) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("ROLL FREE COL 0: ") + units[selectedPlayer].rollZones[1], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 9) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("ROLL FREE COL 0-1: ") + units[selectedPlayer].rollZones[2], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 10) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("ROLL DEFAULT: ") + units[selectedPlayer].rollZones[3], 120, skin, 17);
            skin += lineHeight;
            if (selectedRow == 11) {
                textRenderer.setPalette(1);
            } else {

                textRenderer.setPalette(0);
            }
            textRenderer.drawText(graphics, ("PREDICTED FRAME: ") + distLimit, 120, skin, 17);
        }
        if (subState == 7 || subState == 8) {
            // The final score shows only for the first 32 ticks of animTimer. A playerFlags[0] of
            // 2 selects string 54; any other value selects 55.
            if (subState == 8 && animTimer < 32) {
                digitFont.drawFrame(graphics, 11, 105, 40, 0);
                digitFont.drawFrame(graphics, playerFlags[0], 65, 40, 0);
                digitFont.drawFrame(graphics, playerFlags[1], 145, 40, 0);
                if (playerFlags[0] == 2)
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
                digitFont.drawFrame(graphics, playerFlags[0], 65, 40, 0);
                digitFont.drawFrame(graphics, playerFlags[1], 145, 40, 0);
                hudSprite.drawText(graphics, stringTable[1][53], 120, 4, 17);
            } else if (mode == 1) {
                drawScanlines(0, 0, 240, 320);

                buttonSprites.drawSprite(graphics, 0, 21, 298, 0);
                drawScrollBar(graphics, 80, 190, 130, 60, 15);
                // bonusPointer 2 selects string 52; any other value selects 51.
                int artID = bonusPointer != 2 ? 51 : 52;
                textRenderer.setPalette(7);
                textRenderer.drawWrappedText(stringTable[1][artID], textRenderer.wrapText(stringTable[1][artID], 120, 0), 145, 220, 0, -1, 3, false);
            }
        // A positive boxX shows stringTable[1][boxY], wrapped to 220 px.
        if (boxX > 0) {
            textRenderer.setPalette(4);
            textRenderer.drawWrappedText(stringTable[1][boxY], textRenderer.wrapText(stringTable[1][boxY], 220, 0), 120, 270, 0, -1, 3, false);
        }
    }
}
