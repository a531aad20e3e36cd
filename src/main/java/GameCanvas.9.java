import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that draws the game's screens, among them the player selection,
 * training and team screens.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Table of nine constant values.
	 */
	public static final int[] valueTable = {8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024};

	/**
	 * Figures shown on the team screen for each player.
	 */
	private static int[][] statTable = {{63, 172, 87, 58, 88}, {61, 170, 88, 57, 87}, {63, 168, 89, 61, 92},
			{62, 170, 88, 58, 87}, {59, 167, 86, 57, 86}, {65, 169, 91, 62, 93}, {64, 171, 90, 57, 89},
			{66, 172, 90, 59, 90}};

	/**
	 * Base values of the four stat bars of each player.
	 */
	static final int[] levelCaps;

	/**
	 * Saves which screen ID of the current game being displayed
	 */
	static int screenId;

	/**
	 * Index associated with the cursor of the selected player
	 */
	static int cursorIndex;

	/**
	 * Sprite to draw text
	 */
	static Sprite textRenderer;

	/**
	 * Sprite to draw player's faces on the roster
	 */
	private static Sprite playerFaceSprite;

	/**
	 * Sprite to draw the stat meters
	 */
	private static Sprite meterSprite;

	private static Sprite buttonSprite;

	private static Sprite readyButtonSprite;

	/**
	 * Sprite to draw the lock icon and the arrows
	 */
	private static Sprite lockerResumeArrowSprite;

	/**
	 * User's available funds to select players
	 */
	private static int funds;

	/**
	 * Frames counter to display animations
	 */
	static int frameCounter;

	/**
	 * If the bonus is applied
	 */
	private static boolean bonusActive;

	/**
	 * Level of the points bonus
	 */
	static int bonusLevel;

	/**
	 * Extra bonus progress, -1 when unset
	 */
	static int catchSlot;

	/**
	 * Various fields associated with the training stats
	 */
	private static int dribbleStat, defenseStat, shotStat, agilityStat;

	/**
	 * Training progress, from 0 to 100
	 */
	private static int changeProgress;

	/**
	 * Selected options for the three settings on the training screen
	 */
	private static int backupX, backupY, backupZ;

	/**
	 * Flags that enable the selection arrows on the training screen
	 */
	private static boolean[] itemsE;

	/**
	 * Array of boolean defining which players are unlocked
	 */
	private static boolean[] playerAvailable;

	/**
	 * Tabs counter
	 */
	private static int tabCount;

	/**
	 * Color to paint the top border of this view
	 */
	private static int borderColorTop;

	/**
	 * Color to paint the bottom border of this view
	 */
	private static int borderBottom;

	/**
	 * Graphics context
	 */
	private static Graphics graphics;

	/**
	 * Array of strings containing the text to write on the screen
	 */
	private static String[][] stringTable;

	/**
	 * When set, no player is shown locked on screen 17
	 */
	private static boolean boardReady;

	/**
	 * Paint the player selection screen
	 */
	private static void paintMainScreen() {
		// This resets any clip left by earlier drawing, since every call below assumes the full
		// 240x320 screen.
		graphics.setClip(0, 0, 240, 320);
		fillGradientRect(graphics, 0, 0, 240, 320, 0xd462ff, 0xfe58d7, false);
		fillGradientRect(graphics, 10, 75, 220, 225, 0xfca94d, 0xffde99, true);
		drawRoundedBorder(10, 75, 230, 75, borderColorTop, 2, true);
		// This section is drawn after the upper panel so it covers the panel's bottom 75 pixels;
		// swapping the two calls would hide it.
		fillGradientRect(graphics, 10, 225, 220, 75, 0xf660ab, 0xf887cb, true);
		drawFlatBorder(10, 300, 230, 300, borderBottom, 2, true);
		fillColorRect(0xfe58d7, 6, 33, 225, 31);
		graphics.setColor(0xffffff);
		graphics.drawRect(6, 33, 225, 30);

		// Faces sit in 28-pixel slots from x=8, so eight slots fill the 225-pixel strip. Frames 16
		// to 23 are the roster thumbnails; frames 0 to 7 and 8 to 15 are the larger faces drawn
		// below and on the team screen.
		for (int i = 0; i < 8; i++) {
			playerFaceSprite.drawFrame(graphics, i + 16, 8 + i * 28, 35, 0);
			// On screen 17 the playerAvailable flags are ignored. The first four faces never show
			// a lock, and the last four show one until bonusActive or boardReady is set.
			if (screenId == 17) {
				if (i >= 4 && !bonusActive && !boardReady) {
					drawScanlines(8 + i * 28, 35, 25, 27);
					lockerResumeArrowSprite.drawFrame(graphics, 4, 8 + i * 28, 35, 0);
				}
			} else {
				if (!playerAvailable[i]) {
					drawScanlines(8 + i * 28, 35, 25, 27);
					lockerResumeArrowSprite.drawFrame(graphics, 4, 8 + i * 28, 35, 0);
				}
			}
		}

		graphics.setColor(0xffff00);
		// Two nested rectangles give a 2-pixel yellow outline, starting 2 pixels left of the face
		// so it frames the 25-wide slot.
		graphics.drawRect(6 + 28 * cursorIndex, 33, 29, 30);
		graphics.drawRect(7 + 28 * cursorIndex, 34, 27, 28);
		lockerResumeArrowSprite.drawFrame(graphics, 9, 85, 110, 0);
		fillGradientRect(graphics, 133, 75, 85, 99, 0xd462ff, 0xfe58d7, false);
		playerFaceSprite.drawFrame(graphics, 0 + cursorIndex, 190, 174, 0);
		graphics.setColor(0xffffff);
		graphics.drawRect(132, 74, 87, 100);
		graphics.drawRect(131, 73, 89, 102);
		// Name strings start at index 30. The playerStats entries read below are offsets into
		// blocks starting at 38, 46 and 68.
		textRenderer.drawString(graphics, stringTable[0][30 + cursorIndex], 70, 150, 3);
		textRenderer.setPalette(6);
		textRenderer.drawString(graphics, stringTable[0][56] + ": ", 95, 170, 10);
		textRenderer.setPalette(7);
		textRenderer.drawString(graphics, "" + playerStats[cursorIndex][8], 95, 170, 6);
		textRenderer.setPalette(6);
		textRenderer.drawString(graphics, stringTable[0][55] + ": ", 95, 190, 10);
		textRenderer.setPalette(7);
		textRenderer.drawString(graphics, stringTable[0][38 + playerStats[cursorIndex][0]], 95, 190, 6);
		textRenderer.setPalette(6);
		textRenderer.drawString(graphics, stringTable[0][57] + ": ", 95, 210, 10);
		textRenderer.setPalette(7);
		textRenderer.drawString(graphics, stringTable[0][46 + playerStats[cursorIndex][7]], 95, 210, 6);
		textRenderer.setPalette(0);
		graphics.setColor(0xffffff);
		graphics.fillRect(10, 225, 220, 1);
		textRenderer.setPalette(4);
		textRenderer.setPalette(0);
		textRenderer.drawString(graphics, stringTable[0][59], 20, 240, 6);
		textRenderer.drawString(graphics, stringTable[0][60], 20, 255, 6);
		textRenderer.drawString(graphics, stringTable[0][61], 20, 270, 6);
		textRenderer.drawString(graphics, stringTable[0][62], 20, 285, 6);
		// Each bonus level adds 20 points to every bar. catchSlot adds its own share, scaled so
		// that 52 gives a further 20: level 1 with catchSlot 26 gives 20 + 520 / 52 = 30. A
		// catchSlot of -1 marks it unset and is skipped.
		int bonusPoints = bonusLevel * 20;

		if (catchSlot != -1)
			bonusPoints += catchSlot * 20 / 52;

		for (int i = 0; i < 4; i++) {
			graphics.setColor(0xffffff);
			graphics.drawRect(95, 222 + (i + 1) * 14, 50, 5);
			// Each player owns four consecutive levelCaps entries, so the eight roster slots need
			// 32 of them. A total of 100 gives 100 * 49 / 100 = 49 pixels, the inside of the
			// 50-wide outline; a cap of 60 plus a 30 bonus gives 4410 / 100 = 44.
			fillColorRect(0x66ccff, 96, 223 + (i + 1) * 14, (levelCaps[(cursorIndex << 2) + i] + bonusPoints) * 49 / 100, 4);
		}

		textRenderer.drawString(graphics, stringTable[0][23], 186, 240, 3);
		textRenderer.drawString(graphics, stringTable[0][24], 186, 255, 3);
		textRenderer.setPalette(1);
		textRenderer.drawText(stringTable[0][68 + playerStats[cursorIndex][1]], 186, 276, 3);
		textRenderer.setPalette(6);

		// String 171 or 172 is shown depending on whether the player under the cursor is unlocked.
		if (playerAvailable[cursorIndex])
			textRenderer.drawString(graphics, stringTable[0][171], 120, 300, 3);
		else
			textRenderer.drawString(graphics, stringTable[0][172], 120, 300, 3);

		// Screen 17 always shows the side arrows; other screens show them only when there is more
		// than one tab. frameCounter / 2 % 2 moves each arrow one pixel outward on alternate pairs
		// of frames.
		if (screenId == 17) {
			paintHeader(graphics, 0, 26);
			lockerResumeArrowSprite.drawFrame(graphics, 10, 5 - frameCounter / 2 % 2, 48, 0);
			lockerResumeArrowSprite.drawFrame(graphics, 11, 234 + frameCounter / 2 % 2, 48, 0);
		} else {
			paintHeader(graphics, 0, 240);

			if (tabCount > 1) {
				lockerResumeArrowSprite.drawFrame(graphics, 10, 5 - frameCounter / 2 % 2, 48, 0);
				lockerResumeArrowSprite.drawFrame(graphics, 11, 234 + frameCounter / 2 % 2, 48, 0);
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
			drawRoundedBorder(10, 25, 230, 25, borderColorTop, 2, true);
			fillGradientRect(graphics, 10, 223, 220, 77, 0xf660ab, 0xf887cb, true);
			drawFlatBorder(10, 300, 230, 300, borderBottom, 2, true);
			graphics.setColor(0xffffff);
			graphics.fillRect(10, 223, 220, 1);
		} else {
			paintHeader(graphics, 0, 241);
			textRenderer.setPalette(0);
			textRenderer.drawString(graphics, stringTable[0][201], 120, 35, 3);
			textRenderer.setPalette(4);
			textRenderer.drawString(graphics, "" + funds, 28, 50, 6);
			textRenderer.setPalette(0);
			textRenderer.drawString(graphics, stringTable[0][202], 45, 50, 6);
			textRenderer.setPalette(4);
			// The selected name reuses the row labels at indices 59 to 62.
			textRenderer.drawString(graphics, stringTable[0][59 + cursorIndex], 150, 50, 6);
			fillGradientRect(graphics, 10, 65, 220, 235, 0xfca94d, 0xffde99, true);
			drawRoundedBorder(10, 65, 230, 65, borderColorTop, 2, true);
			drawFlatBorder(10, 300, 230, 300, borderBottom, 2, true);
			textRenderer.setPalette(0);
		}

		if (screenId == 23) {
			textRenderer.drawString(graphics, stringTable[0][146], 120, 30, 3);
			textRenderer.setPalette(6);

			// Progress splits into five bands of 20 with inclusive upper bounds: 0 to 20 shows
			// string 250, and 81 or more shows string 254.
			if (changeProgress <= 20)
				textRenderer.drawString(graphics, stringTable[0][250], 120, 65, 3);
			else if (changeProgress <= 40)
				textRenderer.drawString(graphics, stringTable[0][251], 120, 65, 3);
			else if (changeProgress <= 60)
				textRenderer.drawString(graphics, stringTable[0][252], 120, 65, 3);
			else if (changeProgress <= 80)
				textRenderer.drawString(graphics, stringTable[0][253], 120, 65, 3);
			else
				textRenderer.drawString(graphics, stringTable[0][254], 120, 65, 3);

			// The left cap switches frame once any progress exists.
			if (changeProgress > 0)
				meterSprite.drawFrame(graphics, 2, 24, 45, 0);
			else
				meterSprite.drawFrame(graphics, 4, 36, 45, 1);

			// Fourteen 12-pixel track tiles cover x=36 to 204, the same 168 pixels that the fill
			// loop below scales to.
			for (int i = 36; i < 204; i += 12)
				meterSprite.drawFrame(graphics, 5, i, 45, 0);

			// The bound is fixed point with 7 fraction bits. Because << binds looser than + and -,
			// the shifted term is (changeProgress - 1) << 7. At 50 it is (49 << 7) / 98 = 64, and
			// 168 * 64 >> 7 = 84, so half of the 168-pixel track fills. At 100 the bound reaches
			// 36 + 169 = 205, and at 0 or 1 no pixel is drawn.
			for (int i = 36; i < 36 + (168 * ((98 - (100 - changeProgress) + 1 << 7) / 98) >> 7); i++)
				meterSprite.drawFrame(graphics, 3, i, 45, 0);

			// The right cap switches frame only when progress is exactly 100.
			if (100 - changeProgress == 0)
				meterSprite.drawFrame(graphics, 2, 216, 45, 1);
			else
				meterSprite.drawFrame(graphics, 4, 204, 45, 0);
		}

		textRenderer.setPalette(4);
		textRenderer.drawString(graphics, stringTable[0][244], 120, 85, 3);

		for (int i = 0; i <= 3; i++) {
			textRenderer.setPalette(4);
			textRenderer.drawString(graphics, stringTable[0][i + 59], 15, 100 + i * 35, 6);
			textRenderer.setPalette(7);
			textRenderer.drawString(graphics, stringTable[0][i + 246], 120, 100 + i * 35 + 15, 3);
		}

		// Rows run dribble, agility, shot, defense from top to bottom, and the labels at indices
		// 59 to 62 and 246 to 249 are drawn in that order.
		int h_stat = dribbleStat;
		int e_stat = agilityStat;
		int r_stat = shotStat;
		int d_stat = defenseStat;
		graphics.setColor(0xff);
		graphics.drawRect(101, 95, 60, 10);

		// The left cap uses frame 1 only when the stat is 0, and the right cap below uses frame 0
		// only at 100. The other three rows repeat this pattern.
		if (h_stat == 0)
			meterSprite.drawFrame(graphics, 1, 95, 95, 0);
		else
			meterSprite.drawFrame(graphics, 0, 95, 95, 0);

		fillColorRect(0x993399, 102, 96, 60, 9);
		// The fill width 60 * (stat - 1) / 99 maps 1..100 onto 0..60 pixels; 50 gives 2940 / 99 =
		// 29. A stat of 0 gives -60 / 99, which integer division truncates to 0, so the bar stays
		// empty.
		fillColorRect(0xff9900, 102, 96, 60 * (h_stat - 1) / 99, 9);

		if (h_stat == 100)
			meterSprite.drawFrame(graphics, 0, 166, 95, 1);
		else
			meterSprite.drawFrame(graphics, 1, 166, 95, 1);

		textRenderer.setPalette(7);
		textRenderer.drawString(graphics, "" + h_stat, 197, 100, 10);
		textRenderer.drawString(graphics, "/100", 197, 100, 6);
		graphics.setColor(0xff);
		graphics.drawRect(101, 130, 60, 10);

		if (e_stat == 0)
			meterSprite.drawFrame(graphics, 1, 95, 130, 0);
		else
			meterSprite.drawFrame(graphics, 0, 95, 130, 0);

		fillColorRect(0x993399, 102, 131, 60, 9);
		fillColorRect(0xff9900, 102, 131, 60 * (e_stat - 1) / 99, 9);

		if (e_stat == 100)
			meterSprite.drawFrame(graphics, 0, 166, 130, 1);
		else
			meterSprite.drawFrame(graphics, 1, 166, 130, 1);

		textRenderer.drawString(graphics, "" + e_stat, 197, 135, 10);
		textRenderer.drawString(graphics, "/100", 197, 135, 6);
		graphics.setColor(0xff);
		graphics.drawRect(101, 165, 60, 10);

		if (r_stat == 0)
			meterSprite.drawFrame(graphics, 1, 95, 165, 0);
		else
			meterSprite.drawFrame(graphics, 0, 95, 165, 0);

		fillColorRect(0x993399, 102, 166, 60, 9);
		fillColorRect(0xff9900, 102, 166, 60 * (r_stat - 1) / 99, 9);

		if (r_stat == 100)
			meterSprite.drawFrame(graphics, 0, 166, 165, 1);
		else
			meterSprite.drawFrame(graphics, 1, 166, 165, 1);

		textRenderer.drawString(graphics, "" + r_stat, 197, 170, 10);
		textRenderer.drawString(graphics, "/100", 197, 170, 6);
		graphics.setColor(0xff);
		graphics.drawRect(101, 200, 60, 10);

		if (d_stat == 0)
			meterSprite.drawFrame(graphics, 1, 95, 200, 0);
		else
			meterSprite.drawFrame(graphics, 0, 95, 200, 0);

		fillColorRect(0x993399, 102, 201, 60, 9);
		fillColorRect(0xff9900, 102, 201, 60 * (d_stat - 1) / 99, 9);

		if (d_stat == 100)
			meterSprite.drawFrame(graphics, 0, 166, 200, 1);
		else
			meterSprite.drawFrame(graphics, 1, 166, 200, 1);

		textRenderer.drawString(graphics, "" + d_stat, 197, 205, 10);
		textRenderer.drawString(graphics, "/100", 197, 205, 6);

		if (screenId == 23) {
			textRenderer.setPalette(4);

			for (int i = 0; i < 3; i++)
				textRenderer.drawString(graphics, stringTable[0][i + 256], 20, 243 + i * 20, 6);

			// On screen 23 cursorIndex selects one of the three setting rows, not a player. That
			// row is drawn in palette 1, with its arrows at y = 243 + cursorIndex * 20. Any other
			// value matches no case, so none of the three setting values is drawn.
			switch (cursorIndex) {
				case 0:
					textRenderer.setPalette(1);
					textRenderer.drawString(graphics, stringTable[0][260 + backupX], 150, 244, 3);
					textRenderer.setPalette(0);
					textRenderer.drawString(graphics, stringTable[0][260 + backupY], 150, 264, 3);
					textRenderer.drawString(graphics, stringTable[0][260 + backupZ], 150, 284, 3);

					// Each row's arrows depend on different flags: row 0 on itemsE[0] or
					// itemsE[3], row 1 on itemsE[2], row 2 on itemsE[1].
					if (itemsE[0] || itemsE[3]) {
						lockerResumeArrowSprite.drawFrame(graphics, 10, 90 - frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);
						lockerResumeArrowSprite.drawFrame(graphics, 11, 210 + frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);
					}

					break;
				case 1:
					textRenderer.setPalette(1);
					textRenderer.drawString(graphics, stringTable[0][260 + backupY], 150, 264, 3);
					textRenderer.setPalette(0);
					textRenderer.drawString(graphics, stringTable[0][260 + backupX], 150, 244, 3);
					textRenderer.drawString(graphics, stringTable[0][260 + backupZ], 150, 284, 3);

					if (itemsE[2]) {
						lockerResumeArrowSprite.drawFrame(graphics, 10, 90 - frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);
						lockerResumeArrowSprite.drawFrame(graphics, 11, 210 + frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);

						break;
					} else
						break;

				case 2:
					textRenderer.setPalette(1);
					textRenderer.drawString(graphics, stringTable[0][260 + backupZ], 150, 284, 3);
					textRenderer.setPalette(0);
					textRenderer.drawString(graphics, stringTable[0][260 + backupX], 150, 244, 3);
					textRenderer.drawString(graphics, stringTable[0][260 + backupY], 150, 264, 3);

					if (itemsE[1]) {
						lockerResumeArrowSprite.drawFrame(graphics, 10, 90 - frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);
						lockerResumeArrowSprite.drawFrame(graphics, 11, 210 + frameCounter / 2 % 4, 243 + cursorIndex * 20, 0);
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
		drawRoundedBorder(90, 75, 230, 75, borderColorTop, 1, true);
		drawFlatBorder(90, 300, 230, 300, borderBottom, 1, true);
		fillGradientRect(graphics, 10, 75, 80, 225, 0xf660ab, 0xf887cb, false);
		drawRoundedBorder(10, 75, 90, 75, borderColorTop, 0, true);
		drawFlatBorder(10, 300, 90, 300, borderBottom, 0, true);
		graphics.setColor(0xffffff);
		graphics.fillRect(230, 75, 1, 225);
		graphics.fillRect(10, 75, 1, 225);
		textRenderer.setPalette(0);
		fillColorRect(0xfe58d7, 6, 33, 225, 31);
		graphics.setColor(0xffffff);
		graphics.drawRect(6, 33, 225, 30);

		for (int i = 0; i < 8; i++) {
			playerFaceSprite.drawFrame(graphics, i + 16, 8 + i * 28, 35, 0);
			if (!playerAvailable[i]) {
				drawScanlines(8 + i * 28, 35, 25, 27);
				lockerResumeArrowSprite.drawFrame(graphics, 4, 8 + i * 28, 35, 0);
			}
		}

		graphics.setColor(0xffff00);
		graphics.drawRect(6 + 28 * cursorIndex, 33, 29, 30);
		graphics.drawRect(7 + 28 * cursorIndex, 34, 27, 28);
		textRenderer.drawString(graphics, stringTable[0][30 + cursorIndex], 161, 90, 3);
		textRenderer.setPalette(4);
		textRenderer.drawString(graphics, stringTable[0][173] + " - ", 180, 120, 10);
		textRenderer.drawString(graphics, stringTable[0][174] + " - ", 180, 140, 10);
		textRenderer.drawString(graphics, stringTable[0][175] + "   ", 180, 160, 10);
		textRenderer.drawString(graphics, stringTable[0][176], 160, 175, 6);
		textRenderer.drawString(graphics, stringTable[0][177], 160, 190, 6);
		textRenderer.drawString(graphics, stringTable[0][178], 160, 205, 6);
		textRenderer.setPalette(7);
		textRenderer.drawString(graphics, statTable[cursorIndex][0] + " " + stringTable[0][180], 180, 120, 6);
		textRenderer.drawString(graphics, statTable[cursorIndex][1] + " " + stringTable[0][181], 180, 140, 6);
		textRenderer.drawString(graphics, "" + statTable[cursorIndex][2], 200, 175, 6);
		textRenderer.drawString(graphics, "" + statTable[cursorIndex][3], 200, 190, 6);
		textRenderer.drawString(graphics, "" + statTable[cursorIndex][4], 200, 205, 6);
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
		textRenderer.drawWrappedText(stringTable[0][182 + cursorIndex], textRenderer.measureText(stringTable[0][182 + cursorIndex], 100, 0), 179, 255, 0, -1, 3, false);
		int offset = 0;

		// Player 7's face is drawn 2 pixels further left than the others.
		if (cursorIndex == 7)
			offset = 2;

		lockerResumeArrowSprite.drawFrame(graphics, 9, 61, 102, 0);
		playerFaceSprite.drawFrame(graphics, 8 + cursorIndex, 70 - offset, 166, 0);
		paintHeader(graphics, 0, 240);

		if (tabCount > 1) {
			// Here % 4 gives a 4-pixel sweep that repeats every 8 frames, wider than on the
			// selection screen.
			lockerResumeArrowSprite.drawFrame(graphics, 10, 55 - frameCounter / 2 % 4, 10, 0);
			lockerResumeArrowSprite.drawFrame(graphics, 11, 184 + frameCounter / 2 % 4, 10, 0);
		}
	}
}
