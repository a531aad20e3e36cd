import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] tileMasks = { 8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024 };
    private static int[] sideOffsets = {0, 1, 1, 0, 2, 0};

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

    static final int[] barValues;
	static final int[] levelCaps;

	// --- shared globals ---
	static int screenId;
	private static int lastScreen;
	private static int lastChoice;
	static boolean inBackground;
	private static boolean needsRedraw;
	static int cursorIndex;
	private static int buttonIndex;
	private static boolean codeHintShown;
	private static boolean canConfirm;
	static Sprite textRenderer;
	private static Sprite backgroundSprite;
	private static Sprite iconSprite;
	private static Sprite buttonSprites;
	private static Sprite arrowSprites;
	private static Sprite cursorRenderer;
	private static int[] bonusPoints;
	static int frameCounter;
	private static boolean dialogOpen;
    static int mode;
    static boolean hasSave;
    private static boolean hintsEnabled;
    static int laneLevel;
    static int gameState;

    private static boolean[] playerAvailable;
    private static boolean flagP;
    private static boolean clockRunning;
    static int auxValue;
    private static boolean flagS;
    static int rallyTicks;
    private static boolean flagU;
    static int lockPixels;
    private static boolean cardPicked;
    private static boolean cardHeld;
    private static boolean cardLocked;
    private static boolean hasSlot2;
    private static boolean hasSlot3;
    private static int borderColorTop;
    private static int borderBottom;
    private static Graphics graphics;

    private static boolean exitRequested;

    // --- input state ---
    static int keyState;

    private static String[][] stringTable;

    private static boolean musicOn;

    private static boolean isConfirmPage;

    // --- layout positions ---
    private static int labelX;
    private static int labelY;
    private static int valueX;
    private static int valueY;
    private static int arrowLeftX;
    private static int arrowRightX;
    private static int arrowY;
    private static boolean hasExtraLevel;

    private static void drawOptionsMenu() {
        if(needsRedraw) {
            switch(lastScreen) {
            case 22: 
                drawStatusPanel();
                break;
                
            case 11: 
                drawFrame();
                break;
            }
            drawScanlines(0, 0, 240, 320);
            // On screens other than 22 the box is 15 px taller (150 against 135) because they draw
            // an eighth row. The bottom border below uses the same height.
            fillGradientRect(graphics, 50, 80, 160, lastScreen != 22 ? 150 : 135, 16558413, 16768665, true);
            drawRoundedBorder(50, 80, 210, 80, borderColorTop, 2, true);
            drawFlatBorder(50, 80 + (lastScreen != 22 ? 150 : 135), 210, 80 + (lastScreen != 22 ? 150 : 135), borderBottom, 2, true);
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
                Sprite sprite = textRenderer;
                Graphics g = graphics;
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
                sprite.drawText(g, stringTable[0][k], 75, 110 + i * 15, 6);
            }

            textRenderer.setPalette(7);
            textRenderer.drawText(graphics, musicOn ? stringTable[0][105] : stringTable[0][106], 184, 125, 3);
            textRenderer.drawText(graphics, hasSave ? stringTable[0][105] : stringTable[0][106], 184, 140, 3);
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

    private static void drawMainMenu() {
        // Static parts are drawn only when needsRedraw is set. The highlight, values and arrows
        // below are drawn every frame so the arrows animate.
        if(needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
            if(isConfirmPage) {
                if(needsRedraw) {
                    drawScanlines(0, 0, 240, 320);
                    fillGradientRect(graphics, 50, 100, 140, 96, 16146603, 16287691, true);
                    drawRoundedBorder(50, 100, 190, 100, borderColorTop, 2, true);
                    drawFlatBorder(50, 196, 190, 196, borderBottom, 2, true);
                    textRenderer.setPalette(6);
                    textRenderer.drawText(graphics, stringTable[3][25], 120, 148, 3);
                }
            } else {
                fillGradientRect(graphics, 40, 60, 160, 85, 16558413, 16768665, true);
                drawRoundedBorder(40, 60, 200, 60, borderColorTop, 2, true);
                drawFlatBorder(40, 145, 200, 145, borderBottom, 2, true);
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
            textRenderer.drawText(graphics, hasSave ? stringTable[0][105] : stringTable[0][106], 169, 90, 3);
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

    private static void handlePageInput() {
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
                cursorIndex = hasExtraLevel ? 4 : 3;
            needsRedraw = true;
            return;
        }
        if((keyState & 0x2040) != 0) {
            if(++cursorIndex > (hasExtraLevel ? 4 : 3))
                cursorIndex = 0;
            needsRedraw = true;
        }
    }

    private static void drawCharacterInfo() {
        if(needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
            paintHeader(graphics, 3, 10);
            textRenderer.drawText(graphics, stringTable[3][10], 120, 10, 3);
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][(hasExtraLevel ? 218 : 219) + cursorIndex], labelX, labelY, 3);
            textRenderer.drawText(graphics, stringTable[0][217] + " " + (cursorIndex + 1) + "/" + (hasExtraLevel ? 5 : 4), valueX, valueY, 3);
            // Without the extra page, the pages start at case 1 so that the title and the body
            // stay matched. With hasExtraLevel false and cursorIndex 0, the title is string 219
            // and the body is case 1. With it true, the same cursor gives string 218 and case 0.
            switch(hasExtraLevel ? cursorIndex : cursorIndex + 1) {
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

    private static void handleConfirmInput() {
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
                dialogOpen = false;
                changeScreen2(8);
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
                    if(mode == 1) changeScreen2(21);
                    else changeScreen2(13);
                    dialogOpen = false;
                } else if(buttonIndex == 0 && lastChoice == 50) {
                    if(mode == 1) changeScreen2(21);
                    else if(mode == 0) changeScreen2(44);
                    dialogOpen = false;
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
                drawMenu();
                drawScanlines(0, 0, 240, 320);
                paintHeader(graphics, 0, 149);
            } else if(lastChoice == 40) {
                fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
                drawScanlines(0, 0, 240, 320);
                buttonSprites.drawSprite(graphics, 0, 29, 247, 0);
                paintHeader(graphics, 3, 9);
            } else
            if(lastScreen == 22) {
                drawStatusPanel();
                drawScanlines(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 309, 240, 309);
            } else
            if(lastScreen == 11) {
                drawFrame();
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
        drawRoundedBorder(50, 100, 190, 100, borderColorTop, 2, true);
        drawFlatBorder(50, 196, 190, 196, borderBottom, 2, true);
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
        drawRoundedBorder(66, 35, 234, 35, borderColorTop, 2, true);
        drawFlatBorder(66, 290, 234, 290, borderBottom, 2, true);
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
        drawRoundedBorder(66, 35, 234, 35, borderColorTop, 2, true);
        textRenderer.setPalette(7);
        // The text scrolls up 2 px per frame from y 240; at frame 60 it starts at y 120. Screen 37
        // shows a fixed block at y 40 instead.
        if(screenId != 37) {
            textRenderer.drawWrappedText(text, textRenderer.wrapText(text, 140, 0), 150, 240 - (frameCounter << 1), 0, -1, 17, true);
        } else {
            textRenderer.drawTextBlock(text, 150, 40, 17);
        }
    }

    private static void drawPartyScreen() {
        graphics.setClip(0, 0, 240, 320);
        fillGradientRect(graphics, 0, 0, 240, 320, 13918975, 16668887, false);
        paintHeader(graphics, 3, 1);
        textRenderer.setPalette(6);
        textRenderer.drawText(graphics, cardPicked ? stringTable[0][27] : stringTable[0][25 + cursorIndex], 120, 33, 3);
        textRenderer.setPalette(4);
        // Blinks: shown for 6 frames out of every 12.
        if(frameCounter % 12 < 6)
            textRenderer.drawText(graphics, cardPicked ? stringTable[0][29] : stringTable[0][28], 120, 80, 3);
        graphics.setColor(0xffff00);
        graphics.drawRect(23, 90, 90, 80);
        graphics.drawRect(22, 89, 92, 82);
        fillGradientRect(graphics, 24, 91, 88, 79, 0xfca94d, 0xffde99, false);
        graphics.setClip(23, 90, 90, 80);
        // bonusPoints maps each of the four slots to a character from 0 to 7. Slots 2 and 3 draw
        // the portrait at x 55 with 1 as the last argument, and slots 0 and 1 at x 82 with 0,
        // matching their slot icons at the bottom.
        iconSprite.drawSprite(graphics, 0 + bonusPoints[cursorIndex], cursorIndex != 0 && cursorIndex != 1 ? 55 : 82, 188, cursorIndex != 0 && cursorIndex != 1 ? 1 : 0);

        graphics.setClip(0, 0, 240, 320);
        textRenderer.drawText(graphics, stringTable[0][30 + bonusPoints[cursorIndex]], 20, 185, 6);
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
        if(cardHeld)
            iconSprite.drawSprite(graphics, 16 + bonusPoints[0], 16, 275, 0);
        if(cardLocked)
            iconSprite.drawSprite(graphics, 16 + bonusPoints[1], 46, 275, 0);
        if(hasSlot2)
            iconSprite.drawSprite(graphics, 16 + bonusPoints[2], 195, 275, 1);
        if(hasSlot3)
            iconSprite.drawSprite(graphics, 16 + bonusPoints[3], 225, 275, 1);
        
        if(!cardPicked) {
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][56], 177, 100, 3);
            textRenderer.setPalette(7);
            textRenderer.drawText(graphics, "" + charStats[bonusPoints[cursorIndex]][8], 177, 115, 3);
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][55], 177, 130, 3);
            textRenderer.setPalette(7);
            textRenderer.drawText(graphics, stringTable[0][38 + charStats[bonusPoints[cursorIndex]][0]], 177, 145, 3);
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][57], 177, 160, 3);
            textRenderer.setPalette(7);
            textRenderer.drawText(graphics, stringTable[0][46 + charStats[bonusPoints[cursorIndex]][7]], 177, 175, 3);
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
        if(!cardLocked) {
            graphics.setColor(0xffff00);
            graphics.drawRect(7 + 28 * bonusPoints[cursorIndex], 38, 29, 30);
            graphics.drawRect(8 + 28 * bonusPoints[cursorIndex], 39, 27, 28);
        }
        textRenderer.setPalette(6);
        // "P1" always labels slot 0's character, wherever the cursor is.
        textRenderer.drawText(graphics, "P1", 22 + 28 * bonusPoints[0], 69, 3);
        if(cardPicked == false && arrowSprites != null) {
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
            // barValues holds four entries per character, indexed i + character * 4. Each is a
            // percentage of the 49 px bar: 50 gives 49 * 50 / 100 = 24 px after integer division.
            fillColorRect(0x66ccff, 96, 178 + (i + 1) * 15, 49 * barValues[i + (bonusPoints[cursorIndex] << 2)] / 100, 4);
        }
        textRenderer.drawText(graphics, stringTable[0][23], 190, 200, 3);
        textRenderer.drawText(graphics, stringTable[0][24], 190, 215, 3);
        textRenderer.setPalette(7);
        textRenderer.drawTextBlock(stringTable[0][68 + charStats[bonusPoints[cursorIndex]][1]], 190, 240, 3);
        graphics.setColor(0xffffff);
        graphics.fillRect(15, 260, 210, 1);

        // After a pick, the stat lines at x 177 are skipped and this spot shows string 88 +
        // laneLevel with side arrows.
        if(cardPicked) {
            textRenderer.setPalette(6);
            textRenderer.drawText(graphics, stringTable[0][266], 177, 100, 3);
            textRenderer.setPalette(7);
            textRenderer.drawText(graphics, stringTable[0][88 + laneLevel], 177, 115, 3);
					arrowSprites.drawSprite(graphics, 10, 144 - (frameCounter / 2) % 2, 110, 0);
					arrowSprites.drawSprite(graphics, 11, 209 + (frameCounter / 2) % 2, 110, 0);
        }
    }

}
