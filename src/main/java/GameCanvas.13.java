import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public static final int[] tileMasks = {
            0x1F80, 0x2B00, 0x0B00, 0x1700, 0x3180, 0x0980, 0x0680,
            0x0680, 0x0400
    };

	static final int[] levelCaps;

	private static boolean needsRedraw;

	static int cursorIndex;

	static Sprite textRenderer;

	private static Sprite  backgroundSprite;
	private static Sprite  arrowSprites;

	static int frameCounter;

	static int baseX;
	static int baseY;

	private static int borderColorTop;
	private static int borderBottom;

	private static Graphics graphics;

	private static String[][] stringTable;

	private static void drawMainMenu2() {
		if(needsRedraw) {
			graphics.setClip(0, 0, 240, 320);

			fillGradientRect(graphics, 0, 0, 240, 320, 0xD462FF, 0xFE58D7, false);
			fillGradientRect(graphics, 50, 100, 140, 96, 0xFCA94D, 0xFFDE99, true);
			drawRoundedBorder(50, 100, 50 + 140, 100, borderColorTop, 2, true);
			drawFlatBorder(50, 100 + 96, 50 + 140, 100 + 96, borderBottom, 2, true);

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

    private static void drawOptionsMenu2() {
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

}
