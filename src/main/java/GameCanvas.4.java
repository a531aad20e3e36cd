import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

// Canvas主画面
public final class GameCanvas extends Canvas implements Runnable {
	private static boolean ready;
	public static final int[] RESOURCE_SIZES = {8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024};
	private static int[] stepTable = {0, 1, 1, 0, 2, 0};
	private static int[][] statTable = {{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92},
			{62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93}, {64, 171, 90, 57, 89},
			{66, 172, 90, 59, 90}};
	private static int[] primaryTable;
	private static int[] secondaryTable;
	static final int[] sideOffsets;
	static int screenId;
	private static int stageIndex;
	static int subState;
	private static int lastChoice;
	private static int loadProgress;
	static int loadTotal;
	private static boolean inBackground;
	static boolean active;
	private static long lastTime;
	private static boolean needsRedraw;
	private static int currentSlot;
	private static boolean refreshed;
	static Sprite textRenderer;
	private static Sprite helpSprite;
	private static Sprite titleSprite;
	private static Sprite itemIcons;
	private static Sprite panelSprite;
	private static Sprite buttonSprites;
	private static Sprite iconSprite;
	private static Sprite cursorSprite;
	private static Sprite effectSprite;
	private static Sprite frameSprite;
	private static Sprite arrowSprite;
	private static Sprite headerFrame;
	static int frameCounter;
	private static boolean interrupted;
	private static boolean loaded;
	static int gameMode;
	private static int levelIndex;
	private static boolean confirmed;
	static int playerIndex;
	private static String playerName;
	private static int bgIndex;
	private static int bonusPointer;
	private static int bonusValue;
	private static int letterboxSize;
	private static int sceneIndex;
	private static int animCode;
	private static boolean showHint;
	private static boolean showTips;
	private static boolean saved;
	private static boolean locked;
	static int score;
	static int highScore;
	static int bonusTotal;
	private static String messageText;
	private static boolean lockControls;
	private static int borderColorTop;
	private static int borderBottom;
	private static Graphics graphics;
	private static int slideX;
	private static int slideTicks;
	private static int slideDir;
	private static Font bodyFont;
	private static Image overlayImage;
	private static boolean exitRequested;
	private static Cutscene cutscene;
	private static String[][] stringTable;
	private static boolean musicOn;
	private static int cursorX;
	private static int cursorY;
	private static int pendingSound;
	private static int pendingLoops;
	private static boolean dialogOpen;

	protected final void paint(Graphics g) {
		// dialogOpen is true only while screen 29 is showing.
		if (29 == screenId) {
			dialogOpen = true;
		} else
			dialogOpen = false;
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
			if (scene.state == 1 && soundEnabled) {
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
			titleSprite.drawSprite(graphics, 0, 0, 0, 0);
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
			if ((percent = loadProgress * 100 / loadTotal) > 100) {
				percent = 100;
			}
			fillColorRect(16776960, 40, 290, percent * 160 / 100, 2);
			if (textRenderer != null) {
				if (playerIndex == 0 && stageIndex == 11 && gameMode == 1) {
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
				drawGameScreen();
				break;
			}
			break;
		case 11:
			drawDepartureScreen();
			break;
		case 15:
			drawSettingsScreen();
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
					drawMenu();
					break;
				}
				break;
			case 1:
				drawInfoScreen();
				break;
			case 2:
				if (needsRedraw) {
					drawInfoScreen();
					shadeRect(0, 0, 240, 320);
					drawSeparator(graphics, 0, 149);
					setLabels(107, 108);
					fillGradientRect(graphics, 50, 100, 140, 96, 16146603, 16287691, true);
					drawRoundedBorder(50, 100, 190, 100, borderColorTop, 2, true);
					drawFlatBorder(50, 196, 190, 196, borderBottom, 2, true);
					textRenderer.setPalette(7);
					textRenderer.drawWrappedText(stringTable[3][23],
							textRenderer.wrapText(stringTable[3][23], 135, 0), 120, 135, 0, -1, 3, false);
					textRenderer.setPalette(6);
					textRenderer.drawText(graphics, stringTable[3][24], 120, 180, 3);
				}
				break;
			case 3:
				drawStageScreen();
				break;
			case 4:
				drawRecordScreen();
				break;
			default:
				break;
			}
			break;
		case 18:
			drawSelectionMenu();
			break;
		case 19:
			drawMapScreen();
			break;
		case 22:
			try {
				drawStatusPanel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 23:
			try {
				switch (sceneIndex) {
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
					drawMenu();
					break;
				case 3:
					drawStatusPanel();
					// 上下黑色遮罩
					graphics.setColor(0);
					// Both bars are letterboxSize tall, growing inward from the top and bottom
					// edges.
					graphics.fillRect(0, 0, 240, letterboxSize);
					graphics.fillRect(0, 320 - letterboxSize, 240, letterboxSize);
					// Entries 20 and 21 of the level row give the x and y of the icon.
					itemIcons.drawSprite(graphics, 3, levelPositions[levelIndex][20], levelPositions[levelIndex][21], 0);
					// At 160 the two bars each cover half of the 320-pixel height and meet, so the
					// text only appears on a fully black screen.
					if (letterboxSize == 160) {
						textRenderer.setPalette(0);
						// frameCounter must not be negative here. frameCounter % 4 cycles the
						// length 0 to 3, giving "", "Z", "ZZ", "ZZZ".
						textRenderer.drawTextBlock("ZZZ...".substring(0, frameCounter % 4), levelPositions[levelIndex][20] + 50, levelPositions[levelIndex][21] - 45, 3);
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
			if (bonusPointer != 7) {
				fillGradientRect(graphics, 0, 0, 240, 320, 44783, 16710334, false);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(6, 4, 227, 247);
				graphics.drawRect(8, 6, 223, 243);
			}
			textRenderer.setPalette(0);
			switch (bonusPointer) {
			case 0:
				drawStagePanel(bgIndex, 25, 7);
				shadeRect(0, 0, 240, 320);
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
			drawStageScreen();
			break;
		case 26:
			drawHelpScreen();
			break;
		case 28:
			switch (lastChoice) {
			case 39:
				drawCharacterInfo();
				break;
			case 40:
				drawConfirmMenu();
				break;
			default:
				drawMainMenu();
				break;
			}
			break;
		case 29:
			drawCharacterInfo();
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
			drawTaskScreen();
			break;
		case 45:
			switch (lastChoice) {
			case 39:
				drawCharacterInfo();
				break;
			case 41:
			case 42:
			case 47:
			case 50:
				drawConfirmMenu();
				break;
			default:
				drawOptionsMenu();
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
		interrupted = false;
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
			if (gameMode != 3 && subState != 6) {
				interrupted = true;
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
		currentSlot = 1;
		lockControls = false;
		inBackground = false;
	}

	// 隐藏通知
	public final void hideNotify() {
		inBackground = true;
		interrupted = true;
		lockControls = true;
		// 记录正在播放的声音，恢复时续播
		if (isLoopPlaying()) {
			pendingSound = cursorX;
			pendingLoops = cursorY;
		} else {
			pendingSound = -1;
			pendingLoops = 1;
		}
		stopMusic();
		stopLoop();
		clearKeyState();
	}
}
