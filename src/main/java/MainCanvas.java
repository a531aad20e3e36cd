import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
	public static final int[] DATA_SIZES = {8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024};
	static final int[] LOOKUP_TABLE;
	private static int[][] grid;
	static final int[] VALUE_TABLE;
	static int gameState;
	private static boolean needsRedraw;
	static int selectedItem;
	private static boolean firstEntryCommitted;
	private static boolean secondEntryCommitted;
	private static boolean stateFlag;
	static SpriteSheet font;
	private static SpriteSheet baseLayer;
	private static SpriteSheet topLayer;
	private static SpriteSheet middleLayer;
	private static SpriteSheet barSprite;
	private static SpriteSheet iconSprite;
	static int frameCounter;
	private static int pointsSpent;
	private static int previewTopStyle;
	private static int previewTopColor;
	private static int previewBaseColor;
	private static int firstStat;
	private static int fourthStat;
	private static int thirdStat;
	private static int secondStat;
	private static String firstEntry;
	private static String secondEntry;
	private static boolean[] topStyleUnlocked;
	private static boolean[] middleStyleUnlocked;
	private static boolean[] middleColorUnlocked;
	private static int topStyle;
	private static int topColor;
	private static int middleStyle;
	private static int middleColor;
	private static int baseColor;
	private static int borderTopColor;
	private static int borderBottomColor;
	private static Graphics gfx;
	private static int entryIndex;
	private static String[][] texts;
	private static int firstLockX;
	private static int firstLockY;
	private static int secondLockX;
	private static int secondLockY;
	private static char[][] keyChars;
	private static int clearKeyCode;
	private static int firstLastKey;
	private static int secondLastKey;
	private static long lastKeyTime;
	private static long currentTime;
	private static char[] firstChars;
	private static int firstCursor;
	private static int firstKeyDigit;
	private static int firstCharIndex;
	private static char[] secondChars;
	private static int secondKeyDigit;
	private static int secondCharIndex;
	private static int secondCursor;

	private static void paintCreateScreen() {
		int rowSpacing = 0;
		// The full screen is painted only when needsRedraw is set. The code after this block runs
		// every call and repaints just the animated parts inside small clips.
		if (needsRedraw) {
			gfx.setClip(0, 0, 240, 320);
			fillGradientRect(gfx, 0, 0, 240, 320, 13918975, 16668887, false);
			font.setPalette(4);
			font.setPalette(7);
			if (gameState == 17) {
				fillGradientRect(gfx, 25, 45, 190, 1, 16558413, 16768665, true);
				drawRoundedBorder(25, 45, 215, 45, borderTopColor, 2, true);
				drawFlatBorder(25, 46, 215, 46, borderBottomColor, 2, true);
				fillGradientRect(gfx, 25, 75, 190, 1, 16558413, 16768665, true);
				drawRoundedBorder(25, 75, 215, 75, borderTopColor, 2, true);
				drawFlatBorder(25, 76, 215, 76, borderBottomColor, 2, true);
			}
			fillGradientRect(gfx, 10, 95, 220, 203, 16558413, 16768665, true);
			drawRoundedBorder(10, 95, 230, 95, borderTopColor, 2, true);
			drawFlatBorder(10, 298, 230, 298, borderBottomColor, 2, true);
			font.setPalette(4);
			// State 17 labels the two name rows from texts 112 and 113, state 23 from texts 54 and
			// 55.
			for (int i2 = 0; i2 <= 1; i2++) {
				rowSpacing = 30;
				if (gameState == 17)
					font.drawString(gfx, texts[0][i2 + 112], 30, 35 + i2 * 30, 6);
				else if (gameState == 23)
					font.drawString(gfx, texts[0][i2 + 54], 30, 35 + i2 * 30, 6);
			}
			for (int i2 = 2; i2 <= 6; i2++) {
				rowSpacing = 35;
				font.drawString(gfx, texts[0][i2 + 112], 15, 100 + 35 * (i2 - 2), 6);
			}

			// locked options are previewed with a default look
			int topPalette = topStyleUnlocked[topStyle] ? topColor : 4;
			int topFrame = topStyleUnlocked[topStyle] ? topStyle : 0;
			int middlePalette = middleStyleUnlocked[middleStyle] && middleColorUnlocked[middleColor] ? middleColor : 8;
			int middleFrame = middleStyleUnlocked[middleStyle] && middleColorUnlocked[middleColor] ? middleStyle : 0;
			baseLayer.setPalette(baseColor);
			topLayer.setPalette(topPalette);
			middleLayer.setPalette(middlePalette);
			// Base, then middle, then top, so each later layer overlaps the one before it.
			baseLayer.drawFrame(gfx, 0, 130, 157, 0);
			middleLayer.drawFrame(gfx, middleFrame, 130, 157, 0);
			topLayer.drawFrame(gfx, topFrame, 130, 157, 0);

			font.setPalette(4);
			if (!topStyleUnlocked[topStyle]) {
				iconSprite.drawFrame(gfx, 4, 113, 110, 0);
				font.drawString(gfx, texts[0][92], firstLockX, firstLockY, 3);
			}
			if (!middleStyleUnlocked[middleStyle]) {
				// rowSpacing is 35 after the loop above, so these icons land at y 215 and 250.
				// That lines up with the middle style and middle colour rows.
				iconSprite.drawFrame(gfx, 4, 113, 110 + rowSpacing * 3, 0);
				font.drawString(gfx, texts[0][92], secondLockX, secondLockY, 3);
			}
			if (!middleColorUnlocked[middleColor]) {
				iconSprite.drawFrame(gfx, 4, 113, 110 + (rowSpacing << 2), 0);
				font.drawString(gfx, texts[0][92], secondLockX, secondLockY, 3);
			}
			iconSprite.drawFrame(gfx, 9, 90, 295, 0);

			font.setPalette(selectedItem == 2 ? 6 : 7);
			font.drawString(gfx, texts[0][122 + topStyle], 61, 115, 3);
			font.setPalette(selectedItem == 3 ? 6 : 7);
			font.drawString(gfx, texts[0][128 + topColor], 61, 150, 3);
			font.setPalette(selectedItem == 4 ? 6 : 7);
			// The base colour is shown as a 1-based number.
			font.drawString(gfx, texts[0][121] + " " + (baseColor + 1), 61, 185, 3);
			font.setPalette(selectedItem == 5 ? 6 : 7);
			font.drawString(gfx, texts[0][132 + middleStyle], 61, 220, 3);
			font.setPalette(selectedItem == 6 ? 6 : 7);
			font.drawString(gfx, texts[0][138 + middleColor], 61, 255, 3);
			// The header title depends on which creation state is showing.
			paintHeader(gfx, 0, gameState == 17 ? 149 : 152);
		}

		if (selectedItem == 0) {
			// The field background is repainted inside the clip so the old text is wiped before
			// the field is redrawn.
			gfx.setClip(30, 40, 110, 11);
			fillGradientRect(gfx, 25, 45, 190, 1, 16558413, 16768665, true);
			drawRoundedBorder(25, 45, 215, 45, borderTopColor, 2, true);
			drawFlatBorder(25, 46, 215, 46, borderBottomColor, 2, true);
		} else if (selectedItem == 1) {
			gfx.setClip(30, 70, 110, 11);
			fillGradientRect(gfx, 25, 75, 190, 1, 16558413, 16768665, true);
			drawRoundedBorder(25, 75, 215, 75, borderTopColor, 2, true);
			drawFlatBorder(25, 76, 215, 76, borderBottomColor, 2, true);
		}
		gfx.setClip(0, 0, 240, 320);

		// first text field with blinking cursor
		font.setPalette(selectedItem == 0 ? 6 : 7);
		if (selectedItem == 0) {
			// frameCounter / 2 % 5 == 0 hides the cursor character for 2 frames out of every 10,
			// which makes it blink.
			if (firstChars[0] != ' ' && !firstEntryCommitted) {
				font.drawString(gfx, "" + firstEntry.substring(0, firstCursor)
						+ (frameCounter / 2 % 5 == 0 ? "" : firstEntry.substring(firstCursor, firstCursor + 1)), 35, 55, 36);
			} else if (firstChars[0] != ' ' && firstEntryCommitted) {
				// Once committed and with room left, the text is shown through the cursor,
				// followed by a blinking "_" at the next slot. At slot 9 or after a clear, the
				// character at the cursor blinks instead.
				if (firstLastKey != clearKeyCode && firstCursor < 9)
					font.drawString(gfx, "" + firstEntry.substring(0, firstCursor + 1)
							+ (frameCounter / 2 % 5 == 0 ? "" : "_"), 35, 55, 36);
				else
					font.drawString(gfx, "" + firstEntry.substring(0, firstCursor)
							+ (frameCounter / 2 % 5 == 0 ? "" : firstEntry.substring(firstCursor, firstCursor + 1)), 35, 55, 36);
			} else if (firstChars[0] == ' ') {
				// An empty field shows only the blinking underscore.
				font.drawString(gfx, frameCounter / 2 % 5 == 0 ? "" : "_", 35, 55, 36);
			}
		} else {
			font.drawString(gfx, "" + firstEntry, 35, 55, 36);
		}

		// second text field with blinking cursor
		font.setPalette(selectedItem == 1 ? 6 : 7);
		if (selectedItem == 1) {
			if (secondChars[0] != ' ' && !secondEntryCommitted) {
				font.drawString(gfx, "" + secondEntry.substring(0, secondCursor)
						+ (frameCounter / 2 % 5 == 0 ? "" : secondEntry.substring(secondCursor, secondCursor + 1)), 35, 85, 36);
			} else if (secondChars[0] != ' ' && secondEntryCommitted) {
				if (secondLastKey != clearKeyCode && secondCursor < 9)
					font.drawString(gfx, "" + secondEntry.substring(0, secondCursor + 1)
							+ (frameCounter / 2 % 5 == 0 ? "" : "_"), 35, 85, 36);
				else
					font.drawString(gfx, "" + secondEntry.substring(0, secondCursor)
							+ (frameCounter / 2 % 5 == 0 ? "" : secondEntry.substring(secondCursor, secondCursor + 1)), 35, 85, 36);
			} else if (secondChars[0] == ' ') {
				font.drawString(gfx, frameCounter / 2 % 5 == 0 ? "" : "_", 35, 85, 36);
			}
		} else {
			font.drawString(gfx, "" + secondEntry, 35, 85, 36);
		}

		if (selectedItem > 1) {
			// Rows for items 2..6 are 35 pixels apart starting at y 108. The arrows move 0..3
			// pixels with frameCounter / 2 % 4.
			gfx.setClip(11, 108 + (selectedItem - 2) * 35, 12, 14);
			fillGradientRect(gfx, 10, 95, 220, 203, 16558413, 16768665, true);
			iconSprite.drawFrame(gfx, 10, 19 - frameCounter / 2 % 4, 115 + (selectedItem - 2) * 35, 0);
			gfx.setClip(101, 108 + (selectedItem - 2) * 35, 12, 14);
			fillGradientRect(gfx, 10, 95, 220, 203, 16558413, 16768665, true);
			iconSprite.drawFrame(gfx, 11, 103 + frameCounter / 2 % 4, 115 + (selectedItem - 2) * 35, 0);
		} else {
			if (selectedItem > 1)
				return;
			// An empty field gets side arrows that bob horizontally. A field with text gets frame
			// 12, which bobs vertically.
			if (firstChars[0] == ' ' && selectedItem == 0 || secondChars[0] == ' ' && selectedItem == 1) {
				gfx.setClip(7, 38 + selectedItem * 30, 15, 14);
				fillGradientRect(gfx, 0, 0, 240, 320, 13918975, 16668887, false);
				iconSprite.drawFrame(gfx, 11, 15 - frameCounter / 2 % 4, 45 + selectedItem * 30, 0);
				gfx.setClip(218, 38 + selectedItem * 30, 15, 14);
				fillGradientRect(gfx, 0, 0, 240, 320, 13918975, 16668887, false);
				iconSprite.drawFrame(gfx, 10, 225 + frameCounter / 2 % 4, 45 + selectedItem * 30, 0);
			} else if (firstChars[0] != ' ' && selectedItem == 0 || secondChars[0] != ' ' && selectedItem == 1) {
				gfx.setClip(7, 38 + selectedItem * 30, 15, 15);
				fillGradientRect(gfx, 0, 0, 240, 320, 13918975, 16668887, false);
				iconSprite.drawFrame(gfx, 12, 15, 45 + selectedItem * 30 - frameCounter / 2 % 4, 0);
				gfx.setClip(218, 38 + selectedItem * 30, 15, 15);
				fillGradientRect(gfx, 0, 0, 240, 320, 13918975, 16668887, false);
				iconSprite.drawFrame(gfx, 12, 225, 45 + selectedItem * 30 - frameCounter / 2 % 4, 0);
			}
		}
		gfx.setClip(0, 0, 240, 320);
	}

	/**
	 * Clears multi-tap state and commit flags for both fields. Cursors and character buffers keep
	 * their contents.
	 */
	private static void resetTextEntry() {
		entryIndex = 0;
		firstLastKey = 0;
		secondLastKey = 0;
		firstKeyDigit = 0;
		firstCharIndex = 0;
		secondKeyDigit = 0;
		secondCharIndex = 0;
		lastKeyTime = System.currentTimeMillis();
		firstEntryCommitted = false;
		secondEntryCommitted = false;
	}

	/**
	 * Multi-tap entry for the first field. Only key codes 48..57, clearKeyCode and -8 are handled;
	 * any other key is ignored.
	 */
	private static void handleFirstEntryKey(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57 || keyCode == clearKeyCode || keyCode == -8) {
			if (keyCode == clearKeyCode || keyCode == -8) {
				// The current character is blanked only if it is already blank, still uncommitted,
				// or in the last slot. Otherwise the clear just uncommits it, which takes away the
				// trailing "_" slot shown by the painter.
				if (firstChars[firstCursor] == ' ' || !firstEntryCommitted || firstCursor >= 9) {
					firstChars[firstCursor] = ' ';
					if (--firstCursor < 0) {
						firstCursor = 0;
						firstChars[0] = ' ';
					}
				}
				firstEntryCommitted = false;
				currentTime = 0L;
				lastKeyTime = System.currentTimeMillis();
				firstEntry = String.valueOf(firstChars);
				// After a clear, index -1 together with firstLastKey == clearKeyCode sends the
				// next digit down the cycling branch. There ++firstCharIndex gives 0, so the key's
				// first character overwrites the current slot without moving the cursor.
				firstCharIndex = -1;
				firstLastKey = clearKeyCode;
				needsRedraw = true;
				return;
			}

			// With an empty field the cursor starts at -1, so the advance below lands on slot 0.
			if (firstChars[0] == ' ')
				firstCursor = -1;

			firstKeyDigit = keyCode - 48;

			// A new key that does not follow a clear moves to the next slot and starts at that
			// key's first character.
			if (firstLastKey != keyCode && firstLastKey != clearKeyCode) {
				if (firstLastKey != keyCode) {
					firstCharIndex = 0;
					// The cursor stays in 0..9, so the field is ten characters and firstChars must
					// hold at least ten.
					if (++firstCursor > 9)
						firstCursor = 9;
				}
			} else if (currentTime - lastKeyTime < 1500L || firstLastKey == clearKeyCode) {
				// The same key within 1500 ms of the last press, or the first key after a clear,
				// cycles the character in place and wraps to the key's first character.
				if (++firstCharIndex > keyChars[firstKeyDigit].length - 1)
					firstCharIndex = 0;
			} else if (firstLastKey == keyCode) {
				// The same key after the pause starts a new slot.
				firstCursor++;
				firstCharIndex = 0;
				if (firstCursor > 9)
					firstCursor = 9;
			}
			if (firstCursor < 0)
				firstCursor = 0;

			// The >= 0 guards keep every index non-negative, even if the clamps above are skipped.
			firstChars[firstCursor >= 0 ? firstCursor : 0] = keyChars[firstKeyDigit >= 0 ? firstKeyDigit : 0][firstCharIndex >= 0 ? firstCharIndex : 0];
			firstEntry = String.valueOf(firstChars);

			firstLastKey = keyCode;
			currentTime = 0L;
			lastKeyTime = System.currentTimeMillis();
			firstEntryCommitted = false;
		}
	}

	private static void handleSecondEntryKey(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57 || keyCode == clearKeyCode || keyCode == -8) {
			if (keyCode == clearKeyCode || keyCode == -8) {
				// Same rule as the first field: blank the slot only if it is blank, uncommitted or
				// last; otherwise only uncommit.
				if (secondChars[secondCursor] == ' ' || !secondEntryCommitted || secondCursor >= 9) {
					secondChars[secondCursor] = ' ';
					if (--secondCursor < 0) {
						secondCursor = 0;
						secondChars[0] = ' ';
					}
				}
				secondEntryCommitted = false;
				currentTime = 0L;
				lastKeyTime = System.currentTimeMillis();
				secondEntry = String.valueOf(secondChars);
				// Index -1 with secondLastKey == clearKeyCode makes the next digit overwrite the
				// current slot with its first character.
				secondCharIndex = -1;
				secondLastKey = clearKeyCode;
				needsRedraw = true;
				return;
			}

			// An empty field starts at -1 so the first advance reaches slot 0.
			if (secondChars[0] == ' ')
				secondCursor = -1;

			secondKeyDigit = keyCode - 48;
			// A new key moves to the next slot. The same key within 1500 ms, or after a clear,
			// cycles in place. The same key after the pause starts a new slot.
			if (secondLastKey != keyCode && secondLastKey != clearKeyCode) {
				if (secondLastKey != keyCode) {
					secondCharIndex = 0;
					if (++secondCursor > 9)
						secondCursor = 9;
				}
			} else if (currentTime - lastKeyTime < 1500L || secondLastKey == clearKeyCode) {
				if (++secondCharIndex > keyChars[secondKeyDigit].length - 1)
					secondCharIndex = 0;
			} else if (secondLastKey == keyCode) {
				secondCursor++;
				secondCharIndex = 0;
				if (secondCursor > 9)
					secondCursor = 9;
			}
			if (secondCursor < 0)
				secondCursor = 0;
			secondChars[secondCursor >= 0 ? secondCursor : 0] = keyChars[secondKeyDigit >= 0 ? secondKeyDigit : 0][secondCharIndex >= 0 ? secondCharIndex : 0];
			secondEntry = String.valueOf(secondChars);
			secondLastKey = keyCode;
			currentTime = 0L;
			lastKeyTime = System.currentTimeMillis();
			secondEntryCommitted = false;
		}
	}

	private static void paintStatsScreen() {
		if (needsRedraw) {
			gfx.setClip(0, 0, 240, 320);
			fillGradientRect(gfx, 0, 0, 240, 320, 13918975, 16668887, false);
			font.setPalette(4);
			for (int i2 = 0; i2 <= 1; i2++)
				font.drawString(gfx, texts[0][i2 + 54], 30, 35 + i2 * 30, 6);

			font.setPalette(7);
			font.drawString(gfx, "" + firstEntry, 35, 55, 36);
			font.drawString(gfx, "" + secondEntry, 35, 85, 36);
			fillGradientRect(gfx, 10, 95, 220, 203, 16558413, 16768665, true);
			drawRoundedBorder(10, 95, 230, 95, borderTopColor, 2, true);
			drawFlatBorder(10, 298, 230, 298, borderBottomColor, 2, true);
			font.setPalette(6);
			// 50 - pointsSpent is the number of points left to distribute.
			font.drawString(gfx, (50 - pointsSpent) + " " + texts[0][148], 120, 140, 3);
			font.setPalette(7);
			// The left end cap changes once all points are used up; the right cap changes while
			// none are spent.
			if (50 - pointsSpent > 0)
				barSprite.drawFrame(gfx, 2, 24, 120, 0);
			else
				barSprite.drawFrame(gfx, 4, 36, 120, 1);

			for (int i3 = 36; i3 < 204; i3 += 12)
				barSprite.drawFrame(gfx, 5, i3, 120, 0);

			// Remaining points are scaled onto the 168-pixel track in fixed point with 7
			// fractional bits. With pointsSpent 0: (49 << 7) / 48 = 130, 168 * 130 >> 7 = 170
			// columns. With 48 it is 2 columns. With 50 it is negative, so nothing is drawn.
			for (int j3 = 36; j3 < 36 + (168 * ((48 - pointsSpent + 1 << 7) / 48) >> 7); j3++)
				barSprite.drawFrame(gfx, 3, j3, 120, 0);

			if (50 - pointsSpent == 50)
				barSprite.drawFrame(gfx, 2, 216, 120, 1);
			else
				barSprite.drawFrame(gfx, 4, 204, 120, 0);
			font.setPalette(4);
			font.drawString(gfx, texts[0][245], 120, 105, 3);
			for (int k3 = 0; k3 <= 3; k3++) {
				if (selectedItem == k3)
					font.setPalette(6);
				else
					font.setPalette(7);
				font.drawString(gfx, texts[0][k3 + 246], 120, 165 + k3 * 35 + 15, 3);
				font.setPalette(4);
				font.drawString(gfx, texts[0][k3 + 59], 15, 165 + k3 * 35, 6);
			}

			gfx.setClip(150, 20, 68, 66);
			fillGradientRect(gfx, 150, 20, 67, 65, 16558413, 16768665, false);
			baseLayer.setPalette(previewBaseColor);
			baseLayer.drawFrame(gfx, 0, 140, 86, 0);
			topLayer.setPalette(previewTopColor);
			topLayer.drawFrame(gfx, previewTopStyle, 140, 86, 0);
			gfx.setColor(0xffffff);
			gfx.drawRect(150, 20, 67, 65);
			gfx.setClip(0, 0, 240, 320);

			if (selectedItem == 0)
				font.setPalette(6);
			else
				font.setPalette(7);
			font.drawString(gfx, "" + firstStat, 198, 165, 10);
			font.drawString(gfx, texts[3][22], 198, 165, 6);

			if (selectedItem == 1)
				font.setPalette(6);
			else
				font.setPalette(7);
			font.drawString(gfx, "" + secondStat, 198, 200, 10);
			font.drawString(gfx, texts[3][22], 198, 200, 6);

			if (selectedItem == 2)
				font.setPalette(6);
			else
				font.setPalette(7);
			font.drawString(gfx, "" + thirdStat, 198, 235, 10);
			font.drawString(gfx, texts[3][22], 198, 235, 6);

			if (selectedItem == 3)
				font.setPalette(6);
			else
				font.setPalette(7);
			font.drawString(gfx, "" + fourthStat, 198, 270, 10);
			font.drawString(gfx, texts[3][22], 198, 270, 6);

			gfx.setColor(0x0000ff);
			gfx.drawRect(101, 158, 60, 10);
			// The end caps switch frames at the limits 0 and 100.
			if (firstStat == 0)
				barSprite.drawFrame(gfx, 1, 95, 158, 0);
			else
				barSprite.drawFrame(gfx, 0, 95, 158, 0);

			fillColorRect(0x993399, 102, 159, 60, 9);
			// The fill width maps stat 1..100 onto 0..60 pixels. Stat 50 gives 60 * 49 / 99 = 29.
			// Stat 0 gives -60 / 99, which truncates to 0.
			fillColorRect(0xff9900, 102, 159, 60 * (firstStat - 1) / 99, 9);
			if (firstStat == 100)
				barSprite.drawFrame(gfx, 0, 166, 158, 1);
			else
				barSprite.drawFrame(gfx, 1, 166, 158, 1);

			gfx.setColor(0x0000ff);
			gfx.drawRect(101, 193, 60, 10);
			if (secondStat == 0)
				barSprite.drawFrame(gfx, 1, 95, 193, 0);
			else
				barSprite.drawFrame(gfx, 0, 95, 193, 0);

			fillColorRect(0x993399, 102, 194, 60, 9);
			fillColorRect(0xff9900, 102, 194, 60 * (secondStat - 1) / 99, 9);
			if (secondStat == 100)
				barSprite.drawFrame(gfx, 0, 166, 193, 1);
			else
				barSprite.drawFrame(gfx, 1, 166, 193, 1);

			gfx.setColor(0x0000ff);
			gfx.drawRect(101, 228, 60, 10);
			if (thirdStat == 0)
				barSprite.drawFrame(gfx, 1, 95, 228, 0);
			else
				barSprite.drawFrame(gfx, 0, 95, 228, 0);

			fillColorRect(0x993399, 102, 229, 60, 9);
			fillColorRect(0xff9900, 102, 229, 60 * (thirdStat - 1) / 99, 9);
			if (thirdStat == 100)
				barSprite.drawFrame(gfx, 0, 166, 228, 1);
			else
				barSprite.drawFrame(gfx, 1, 166, 228, 1);

			gfx.setColor(0x0000ff);
			gfx.drawRect(101, 263, 60, 10);
			if (fourthStat == 0)
				barSprite.drawFrame(gfx, 1, 95, 263, 0);
			else
				barSprite.drawFrame(gfx, 0, 95, 263, 0);

			fillColorRect(0x993399, 102, 264, 60, 9);
			fillColorRect(0xff9900, 102, 264, 60 * (fourthStat - 1) / 99, 9);
			if (fourthStat == 100)
				barSprite.drawFrame(gfx, 0, 166, 263, 1);
			else
				barSprite.drawFrame(gfx, 1, 166, 263, 1);

			paintHeader(gfx, 0, 149);
			setLabels(97, 101);
		}

		// Stat rows are 35 pixels apart starting at y 156. Only the arrow clips are repainted each
		// frame.
		gfx.setClip(83, 156 + 35 * selectedItem, 11, 14);
		fillGradientRect(gfx, 10, 95, 220, 203, 16558413, 16768665, true);
		iconSprite.drawFrame(gfx, 10, 91 - frameCounter / 2 % 4, 163 + 35 * selectedItem, 0);
		gfx.setClip(166, 156 + 35 * selectedItem, 11, 14);
		fillGradientRect(gfx, 10, 95, 220, 203, 16558413, 16768665, true);
		iconSprite.drawFrame(gfx, 11, 169 + frameCounter / 2 % 4, 163 + 35 * selectedItem, 0);
		gfx.setClip(0, 0, 240, 320);
	}

}
