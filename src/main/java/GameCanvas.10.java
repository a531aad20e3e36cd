import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: draws and handles the menu, shop, message and map screens.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] tileMasks = {8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024};
    private static int[][] statTable = {
        {63, 172, 87, 58, 88},
        {61, 170, 88, 57, 87},
        {63, 168, 89, 61, 92},
        {62, 170, 88, 58, 87},
        {59, 167, 86, 57, 86},
        {65, 169, 91, 62, 93},
        {64, 171, 90, 57, 89},
        {66, 172, 90, 59, 90}
    };
    private static int[][] itemTable;
    private static int[] cursorPos;
    static final int[] levelCaps;
    private static int[][] animTable;
    static int screenId;
    static int subState;
    private static int lastChoice;
    static int actionDeadline;
    private static long lastTickMillis;
    private static boolean needsRedraw;
    static int cursorIndex;
    static Sprite textRenderer;
    private static Sprite itemIcons;
    private static Sprite iconSprite;
    private static Sprite bulletSprite;
    private static Sprite enemySprite;
    private static Sprite buttonSprites;
    private static Sprite buttonRenderer;
    private static Sprite arrowSprites;
    private static Sprite cursorRenderer;
    private static Sprite bannerSprite;
    private static Sprite arrowSprite;
    private static Sprite headerFrame;
    private static Sprite digitFont;
    private static Image[] cellImages;
    private static boolean indicatorVisible;
    private static boolean altOptionEnabled;
    static int frameCounter;
    private static boolean loading;
    static int bonusCount;
    static int mode;
    private static int levelIndex;
    private static boolean bonusActive;
    private static boolean bonusDone;
    static int activeSlot;
    private static int comboCount;
    private static int ammoCount;
    private static int cluesUsed;
    private static String playerName;
    private static boolean[] activeSlots;
    private static boolean markerVisible;
    private static int[][] board;
    private static int coinsTotal;
    private static int moveCount;
    private static int cooldown;
    private static int sceneIndex;
    private static int menuChoice;
    private static boolean subPanelOpen;
    private static int animCode;
    private static int cursorIdx;
    private static String messageText;
    private static int messageIcon;
    private static int borderColorTop;
    private static int borderBottom;
    private static Graphics graphics;
    static int keyState;
    private static String[][] stringTable;
    private static int boxX2;
    private static int boxY2;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int iconX;
    private static int iconY;
    private static int cameraX;
    private static int cameraY;
    private static int currentX;
    private static int currentY;
    private static int velocityX;
    private static int velocityY;
    private static int levelForMap;
    private static int shotTime;
    private static boolean aimReady;
    private static Image creditsImage;

    private static void drawStatusPanel() {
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
        if (markerVisible) {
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
            drawScrollBar(graphics, boxX2, boxY2, boxWidth, boxHeight, 15);
            // Text
            textRenderer.drawWrappedText(stringTable[2][animCode], textRenderer.wrapText(stringTable[2][animCode], 135, 0), textX, textY, 0, -1, 3, false);
        } else {
            if (!subPanelOpen) {
                if (menuChoice == 2 && altOptionEnabled) {
                    offset = 169;
                } else {
                    offset = 159 + menuChoice;
                }
            } else if (163 + sceneIndex == 167) {
                // entry 167 is skipped
                offset = 163 + sceneIndex + 1;
            } else {
                offset = 163 + sceneIndex;
            }
        }
        buttonSprites.drawSprite(graphics, 0, 48, 244, 0);
        textRenderer.drawWrappedText(stringTable[0][offset], textRenderer.wrapText(stringTable[0][offset], 135, 0), 152, 280, 0, -1, 3, false);

        if (subPanelOpen) {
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
            textRenderer.drawText(graphics, stringTable[0][150 + sceneIndex], levelLayout[levelIndex][22], levelLayout[levelIndex][23], 3);
            itemIcons.drawSprite(graphics, 0 + sceneIndex, levelLayout[levelIndex][20], levelLayout[levelIndex][21], 0);
            if (sceneIndex == 1 && markerVisible) {
                arrowSprites.drawSprite(graphics, 7, levelLayout[levelIndex][20], levelLayout[levelIndex][21], 0);
            }
            buttonSprites.drawSprite(graphics, 6, levelLayout[levelIndex][24], levelLayout[levelIndex][26], 1);
            buttonSprites.drawSprite(graphics, 6, levelLayout[levelIndex][25], levelLayout[levelIndex][26], 0);
        }
        if (indicatorVisible && !subPanelOpen) {
            // Cycles frames 11 to 14, one per frame, at the bottom-right corner (226, 285).
            buttonSprites.drawSprite(graphics, 10 + 1 + (frameCounter % 4), 240 - 7 - 7, 320 - 30 - 5, 0);
        }
        if (cooldown > 0) {
            // black frame closing in towards the centre
            int fx2 = (120 * cooldown / (20));
            int fy1 = (160 * cooldown / (20));
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, fx2, 320);
            graphics.fillRect(240 - fx2, 0, fx2, 320);
            // The top and bottom bars span only the gap between the side bars, 240 - 2 * fx2, so
            // no area is filled twice.
            graphics.fillRect(fx2, 0, 240 - (fx2 << 1), fy1);
            graphics.fillRect(fx2, 320 - fy1, 240 - (fx2 << 1), fy1);
        }
    }

    /**
     * Shop screen: item category row, selected item and its price.
     */
    private static void drawSelectionMenu() {
        graphics.setClip(0, 0, 240, 320);
        fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
        paintHeader(graphics, 0, 156);
        textRenderer.setPalette(0);
        textRenderer.drawText(graphics, stringTable[0][299], 20, 35 - 5, 6);
        textRenderer.setPalette(1);
        textRenderer.drawText(graphics, "$ " + ammoCount, 240 - 20, 35 - 5, 10);

        fillGradientRect(graphics, 10, 45, 220, 50, 16558413, 16768665, true);
        drawRoundedBorder(10, 45, 240 - 10, 45, borderColorTop, 2, true);
        drawFlatBorder(10, 45 + 50, 240 - 10, 45 + 50, borderBottom, 2, true);

        for (int i = 0; i < 4; i++) {
            itemIcons.drawSprite(graphics, i + 10, 25 + i * 51, 85, 0);
        }
        graphics.setColor(0xff0000);
        // The box x follows the icons' 51 px spacing from x 25.
        graphics.drawRect(25 + 51 * cursorIndex, 45 - 1, 37, 41);
        graphics.drawRect(25 + 51 * cursorIndex - 1, 45 - 2, 39, 43);
        fillGradientRect(graphics, 10, 45 + 70, 220, 180, 16558413, 16768665, true);
        drawRoundedBorder(10, 45 + 70, 240 - 10, 45 + 70, borderColorTop, 2, true);
        drawFlatBorder(10, 295, 240 - 10, 295, borderBottom, 2, true);
        fillGradientRect(graphics, 50, 115 + 30, 240 - 100, 240 - 100, 16146603, 16287691, false);
        graphics.setColor(0x000000);
        graphics.drawRect(50 - 1, 115 + 29, 141, 141);

        int textIndex = 0;
        int iconIndex = 0;
        switch (cursorIndex) {
            case 0:
                textIndex = 114;
                if (subState != 0 && cursorIdx >= 0) {
                    bulletSprite.setPalette(0);
                    bulletSprite.drawSprite(graphics, 0 + cursorIdx, 75, 240, 0);
                    iconIndex = 122 + cursorIdx;
                }
                break;
            case 1:
                textIndex = 118;
                if (subState != 0 && cursorIdx >= 0) {
                    enemySprite.setPalette(cursorIdx);
                    enemySprite.drawSprite(graphics, 0, 70, 170, 0);
                    iconIndex = 138 + cursorIdx;
                }
                break;
            case 2:
                textIndex = 117;
                if (subState != 0 && cursorIdx >= 0) {
                    enemySprite.setPalette(0);
                    enemySprite.drawSprite(graphics, 0 + cursorIdx, 70, 170, 0);
                    iconIndex = 132 + cursorIdx;
                }
                break;
            case 3:
                textIndex = 147;
                if (subState != 0 && cursorIdx >= 0) {
                    itemIcons.drawSprite(graphics, 5 + cursorIdx, 90, 185, 0);
                    iconIndex = 72 + cursorIdx;
                }
                break;
        }
        textRenderer.setPalette(4);
        textRenderer.drawText(graphics, stringTable[0][textIndex], 120, 115 - 20, 3);
        // The item name and price appear only once an item is picked, i.e. subState is not 0 and
        // cursorIdx is not negative.
        if (subState != 0 && cursorIdx >= 0) {
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][iconIndex], 120, 140 - 20, 3);
            int priceIndex = (cursorIndex == 3) ? 0 : 2;
            // Price columns for categories 0 to 2 start at item 2, so item 2 reads column 0. For
            // category 3, item 0 reads column 0.
            textRenderer.drawText(graphics, "$" + animTable[cursorIndex][cursorIdx - priceIndex], 120, 150 - 20, 3);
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
                if (cursorIdx >= 0) {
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
                if (ammoCount >= animTable[cursorIndex][cursorIdx - priceIndex2]) {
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
    private static void buildMessage() {
        if (activeSlot < 0) {
            messageIcon = 7;
            messageText = stringTable[0][271];
        } else {
            // a different icon than the excluded one
            while ((messageIcon = randomInt(0, 7)) == cluesUsed) {
            }
            // Slots 1 to 17 map to texts 272 to 288, and slot 18 wraps back to 272. Slot 0 gives
            // (-1) % 17 = -1 in Java, so it reads text 271, the same text a negative slot gets,
            // but with a random icon.
            int textIndex = 272 + (activeSlot - 1) % 17;
            messageText = stringTable[0][textIndex];
            // Only the first "%b" is replaced and later copies stay in the text. The same holds
            // for "%n" below.
            int nameMarker = messageText.indexOf("%b");
            if (nameMarker != -1) {
                // + binds tighter than <<, so this reads cursorPos[(comboCount + 1) * 2].
                // drawMapScreen uses the same entry to pick the one open location in mode 1.
                int nameIndex = 190 + cursorPos[comboCount + 1 << 1];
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
            drawFlatBorder(10, 320 - 22, 240 - 10, 320 - 22, borderBottom, 2, false);
            fillGradientRect(graphics, 10, 10, 240 - 20, 90, 0x0, 0x0, false);
            drawRoundedBorder(10, 10, 240 - 10, 10, borderColorTop, 2, false);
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
            // Option 1 is always accepted. Option 2 is accepted only when coinsTotal is at least
            // 1.
            if ((coinsTotal >= 1 && cursorIndex == 2) || (cursorIndex == 1)) {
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
                if (cursorIndex == 2 && coinsTotal < 1) {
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
                if (cursorIndex == 2 && coinsTotal < 1) {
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
            drawRoundedBorder(5, 35, 240 - 5, 35, borderColorTop, 2, true);
            fillGradientRect(graphics, 5, 95, 240 - 10, 200, 16558413, 16768665, true);
            drawFlatBorder(5, 320 - 25, 240 - 5, 320 - 25, borderBottom, 2, true);
            if (cursorIndex == 2) {
                arrowSprite.drawFrame(graphics, 0, 45 + 9, 35 + 10, 0);
            } else if (cursorIndex == 1) {
                arrowSprite.drawSprite(graphics, 0, 45 + 7, 35 + 20, 0);
            }
            buttonSprites.drawSprite(graphics, 0, 48, 244, 0);
            drawScrollBar(graphics, boxX2, 120, boxWidth, boxHeight, 45);
            textRenderer.setPalette(6);
            // Shows text 268 for option 1, 269 for option 2 when coinsTotal is at least 1, and 318
            // otherwise.
            textRenderer.drawWrappedText(stringTable[0][(cursorIndex == 1) ? 268 : (coinsTotal >= 1) ? 269 : 318], textRenderer.wrapText(stringTable[0][(cursorIndex == 1) ? 268 : (coinsTotal >= 1) ? 269 : 318], boxWidth, 0), boxX2 + boxWidth / 2, 120 + boxHeight / 2, 0, -1, 3, false);
            if (coinsTotal < 1 && cursorIndex == 2) {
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
            // moveCount is the first visible entry and cursorIndex the row on the six-row page.
            // The selected entry is therefore moveCount + cursorIndex and must stay below
            // coinsTotal.
            if (cursorIndex < 0 && moveCount > 0) {
                moveCount--;
                cursorIndex = 0;
            } else if (cursorIndex < 0 && moveCount == 0) {
                if (coinsTotal >= 6) {
                    cursorIndex = 5;
                } else {
                    cursorIndex = coinsTotal - 1;
                }
                // Stepping up from the first entry wraps to the last one. With 10 entries this
                // gives row 5 on a page starting at 4 (entry 9); with 3 entries it gives row 2 on
                // page 0. With no entries the row becomes -1.
                moveCount = (coinsTotal - 1) - cursorIndex;
            }
            needsRedraw = true;
        } else if ((keyState & 0x2040) != 0) {
            cursorIndex = cursorIndex + 1;
            // Scrolls only while entries remain below the page, e.g. with 10 entries the page
            // start stops at 4.
            if (cursorIndex > 5 && moveCount < coinsTotal - 6) {
                moveCount += 1;
                cursorIndex = 5;
            } else if (cursorIndex > coinsTotal - 1) {
                cursorIndex = 0;
            } else if (moveCount + cursorIndex >= coinsTotal) {
                cursorIndex = 0;
                moveCount = 0;
            }
            needsRedraw = true;
        }
    }

    private static void drawListScreen() {
        if (needsRedraw) {
            fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
            paintHeader(graphics, 0, 151);
            fillGradientRect(graphics, 5, 58, 240 - 10, 244, 16558413, 16768665, true);
            drawFlatBorder(5, 320 - 15 - 3, 240 - 5, 320 - 15 - 3, borderBottom, 2, true);
            graphics.setColor(0xffffff);
            graphics.drawRect(24, 60, 240 - 48 - 1, 320 - 60 - 16 - 1);
            if (coinsTotal > 0) {
                // Guarded because with no entries cursorIndex can be -1.
                drawStagePanel(moveCount + cursorIndex, 25, 61);
            }
        }
        fillGradientRect(graphics, 5, 24, 240 - 10, 34, 16146603, 16287691, true);
        drawRoundedBorder(5, 24, 240 - 5, 24, borderColorTop, 2, true);
        if (coinsTotal > 1) {
            arrowSprites.drawSprite(graphics, 10, 17 - (frameCounter / 2 % 4), 41, 0);
            arrowSprites.drawSprite(graphics, 11, 223 + (frameCounter / 2 % 4), 41, 0);
        }

        // Only the first six tabs are drawn, matching the six-row page, and tab i shows entry
        // moveCount + i.
        for (int i = 0; i < coinsTotal; i++) {
            if (i < 6) {
                if (cursorIndex == i) {
                    fillGradientRect(graphics, 25 + i * 33, 30, 25, 20, 0xffff00, 0xffff00, true);
                } else {
                    fillGradientRect(graphics, 25 + i * 33, 30, 25, 20, 0xffffff, 0xffffff, true);
                }
                drawRoundedBorder(25 + i * 33, 30, 25 + 25 + i * 33, 30, borderColorTop, 2, true);
                drawFlatBorder(25 + i * 33, 30 + 20, 25 + 25 + i * 33, 30 + 20, borderBottom, 2, true);
                // Only states 0 to 2 have a cell image; other values leave the tab blank.
                if (board[moveCount + i][8] < 3) {
                    graphics.drawImage(cellImages[board[moveCount + i][8]], 25 + i * 33, 30, 0);
                }
            }
        }
    }

    /**
     * Starts moving the map marker towards the selected location (positions are in 1/128 pixels).
     */
    private static void startMapMove() {
        currentX = itemTable[levelForMap][0] << 7;
        currentY = itemTable[levelForMap][1] << 7;
        int dx = currentX - cameraX;
        // the map wraps horizontally: take the shorter way
        if (Math.abs(dx >> 7) > 250) {
            if (dx > 0) {
                // The map is 64000 units (500 px) wide and wraps. When the raw gap is over 250 px,
                // going the other way is shorter. E.g. target 480 px and camera 20 px: 460 px
                // becomes 61440 - 64000 - 2560 = -5120 units, i.e. 40 px to the left.
                dx = currentX - 64000 - cameraX;
            } else {
                dx = 64000 + currentX - cameraX;
            }
        }
        int dy = currentY - cameraY;
        // Each squared term is shifted down by 14 bits, so the root is taken of a length in whole
        // pixels squared. The target must differ from the camera, because distance is a divisor
        // below.
        int distance = sqrt((long) ((dx * dx >> 7 >> 7) + (dy * dy >> 7 >> 7)), 16);
        // Dividing 8 times the offset by the pixel distance gives a step of 8 px (1024 units) per
        // frame along the line, in any direction.
        velocityX = (dx << 3) / distance;
        velocityY = (dy << 3) / distance;
        // At 8 px per frame the move takes distance / 8 frames, so shotTime is the arrival frame
        // and actionDeadline falls 15 frames after it.
        actionDeadline = (shotTime = frameCounter + distance / 8) + 15;
        aimReady = true;
    }

    private static void drawMapScreen() {
        graphics.setColor(220038);
        graphics.fillRect(0, 0, 240, 320);
        fillGradientRect(graphics, 0, 23, 240, 220, 220038, 109564, false);
        bannerSprite.drawSprite(graphics, 0, 120, 133, 0);
        boolean available;
        for (int i = 0; i < 3; i++) {
            // In mode 0 a location is open when its slot is active. In mode 1 only the location
            // chosen by cursorPos is open, and the blocked marker is not drawn.
            available = ((mode == 0 && activeSlots[i]) || (mode == 1 && i == cursorPos[(comboCount + 1) << 1]));
            if (available) {
                cursorRenderer.setPalette(0);
            } else {
                cursorRenderer.setPalette(1);
            }
            cursorRenderer.drawSprite(graphics, i + 2, itemTable[i][0], itemTable[i][1], 0);
            if (!available && mode != 1) {
                arrowSprites.drawSprite(graphics, 5, itemTable[i][0], itemTable[i][1], 0);
            }
        }
        if (velocityX < 0) {
            cursorRenderer.drawSprite(graphics, 0, cameraX >> 7, cameraY >> 7, 1);
        } else {
            cursorRenderer.drawSprite(graphics, 0, cameraX >> 7, cameraY >> 7, 0);
        }
        if (!aimReady) {
            String title = stringTable[0][190 + levelForMap];
            textRenderer.measureLines(title);
            // the title is drawn on a magenta buffer and then shown at double size
            if (creditsImage == null) {
                // The buffer is created once and reused. Its magenta fill clears the previous
                // title each time.
                creditsImage = Image.createImage((60), 20);
            }
            Image buffer = creditsImage;
            Graphics buffG = buffer.getGraphics();
            buffG.setColor(0xff00ff);
            // measureLines must run first, because the fill size and the pixel copy below read
            // Sprite.maxLineWidth and Sprite.lineHeight for this title. The measured title must
            // fit the 60 x 20 buffer, since getRGB rejects a region outside the image.
            buffG.fillRect(0, 0, Sprite.maxLineWidth + 1, Sprite.lineHeight + 2);
            textRenderer.setPalette(4);
            textRenderer.drawText(buffG, title, 0, 2, 20);
            int dx;
            int dy;
            switch (190 + levelForMap) {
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
            int srcHeight = Sprite.lineHeight;
            // The title doubles in both directions. E.g. a line width of 40 and height of 12 give
            // a 41 x 12 source and an 82 x 24 result.
            int dstWidth = Sprite.maxLineWidth + 1 << 1;
            int dstHeight = Sprite.lineHeight << 1;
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
                if (!activeSlots[levelForMap]) {
                    setLabels(-1, 100 + 1);
                    textRenderer.setPalette(4);
                    textRenderer.drawText(graphics, stringTable[0][92], 130, 310, 17);
                } else {
                    setLabels(100, 100 + 1);
                }
            }

        }
        buttonSprites.drawSprite(graphics, 0, 28, 264, 0);
        cursorRenderer.drawSprite(graphics, 1, 46, 0, 0);
        if (mode != 1) {
            arrowSprites.drawSprite(graphics, 8, 15 + (frameCounter / 2 % 4), 5, 0);
            arrowSprites.drawSprite(graphics, 8, 225 - (frameCounter / 2 % 4), 5, 1);
        }
    }

}
