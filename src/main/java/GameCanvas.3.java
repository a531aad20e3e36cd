import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    static final int[] dataTable;

    static int screenId;

    private static SpriteSheet cursorSprites;
    private static SpriteSheet buttonSprites;
    private static Image backBuffer;
    private static Sprite effectSprite;

    private static int comboStep;
    private static int comboTimer;
    private static boolean active;
    private static int cursorOffset;
    private static int gameOffsetX;
    private static int gameOffsetY;
    static boolean inMenuOverlay;
    private static int frameCounter3;
    private static int subCounter;
    static int phase; // 0, 1, 2

    private static int[] stripeColors;

    private static int[] actionSlots; // up to 3 queued actions

    private static Graphics graphics;
    /**
     * When set, fillGradientRect clips width at 560 instead of 240.
     */
    private static boolean drawingBack;

    /**
     * Without the overlay this just blits backBuffer at the game offset. With it, phase 0 clears
     * to white and arms the stripes, phase 1 animates them, and phase 2 clears again and hands
     * back to the blit. Each call runs one phase only; the arrow cases do not fall through.
     */
    private static void drawTransition() {
        if (!inMenuOverlay) {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(backBuffer, gameOffsetX, gameOffsetY, 0);
            return;
        }
        switch (phase) {
            case 0 -> {
                frameCounter3 = 0;
                subCounter = 0;
                phase = 1; // stripe-reveal phase
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
                // Allocated here, so phase 1 must never run before phase 0.
                stripeColors = new int[64];
            }
            case 1 -> {
                // Colours are regenerated once every three calls, at the start of each cycle.
                if (subCounter == 0) {
                    // Generate 64 random gradient stripe colours
                    for (int i = 0; i < 64; i++) {
                        // Example: rnd 50 gives red 110, green 250, and blue 270 clamped to 255.
                        // Red is not clamped; it stays in range while rnd is below 196.
                        int rnd = randomRange(0, 100);
                        int red = rnd + 60;
                        int green = rnd + 200;
                        if (green > 255) green = 255;
                        int blue = rnd + 220;
                        if (blue > 255) blue = 255;
                        stripeColors[i] = (red << 16) + (green << 8) + blue;
                    }
                }
                // 64 stripes 5 pixels apart span the full 320 rows.
                for (int i = 0; i < 64; i++) {
                    int y0 = (i + 1) * 5;
                    graphics.setColor(stripeColors[i]);
                    graphics.fillRect(0, y0 - 5, 240, y0);
                }
                if (screenId != 45) subCounter++; // the animation holds while on screen 45
                // frameCounter3 is checked before it is incremented, so the phase ends on the
                // eighth cycle: 8 cycles of 3 calls, 24 calls of stripes. While screenId is 45
                // subCounter stays 0, so colours regenerate every call and the phase never ends.
                if (subCounter == 3) {
                    if (frameCounter3 > 6) phase = 2; // done
                    frameCounter3++;
                    subCounter = 0;
                }
            }
            case 2 -> {
                // Fill with white, hide overlay, reset counters
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
                // subCounter is already 0 from the last cycle, so only frameCounter3 needs
                // resetting.
                inMenuOverlay = false;
                frameCounter3 = 0;
                phase = 0;
            }
        }
    }

    /**
     * Fills a band that goes from topColor at the first row to bottomColor at the middle row and
     * back toward topColor at the last row. Colours must be 0xRRGGBB with the top byte zero, since
     * red is shifted out without a mask.
     */
    private static void fillGradientRect(Graphics graphics,
                                         int x, int y, int width, int height,
                                         int topColor, int bottomColor,
                                         boolean flatFill) {
        int topRed = topColor >> 16;
        int topGreen = (topColor >> 8) & 0xff;
        int topBlue = topColor & 0xff;
        int bottomRed = bottomColor >> 16;
        int bottomGreen = (bottomColor >> 8) & 0xff;
        int bottomBlue = bottomColor & 0xff;

        // Only the bottom and right edges are clipped: to 320 rows, and to 240 columns, or 560
        // while drawingBack is set.
        if (y + height > 320) {
            height = 320 - y;
        }
        if (drawingBack) {
            if (x + width > 560) {
                width = 560 - x;
            }
        } else if (x + width > 240) {
            width = 240 - x;
        }

        int redDiff = bottomRed - topRed;
        int greenDiff = bottomGreen - topGreen;
        int blueDiff = bottomBlue - topBlue;

        int red = topRed;
        int green = topGreen;
        int blue = topBlue;

        int fraction;

        for (int row = 0; row < height; row++) {
            // Example with height 10 (half 5): rows 0 to 4 move from top toward bottom by 0/5 to
            // 4/5 of the difference, row 5 is exactly bottomColor, and rows 6 to 9 step back by
            // 1/5 to 4/5.
            if (row < height >> 1) {
                fraction = row;
            } else if (row == height >> 1) {
                red = bottomRed;
                green = bottomGreen;
                blue = bottomBlue;
                fraction = 0;
            } else {
                fraction = (height >> 1) - row;
            }

            // Height 0 or 1 gives half 0, so the divisor is forced to 1 to avoid dividing by zero.
            int divisor = height >> 1;
            if (divisor <= 0) {
                divisor = 1;
            }

            int currentRed = red + redDiff * fraction / divisor;
            int currentGreen = green + greenDiff * fraction / divisor;
            int currentBlue = blue + blueDiff * fraction / divisor;

            if (currentRed < 0) {
                currentRed = 0;
            }
            if (currentGreen < 0) {
                currentGreen = 0;
            }
            if (currentBlue < 0) {
                currentBlue = 0;
            }
            if (currentRed > 255) {
                currentRed = 255;
            }
            if (currentGreen > 255) {
                currentGreen = 255;
            }
            if (currentBlue > 255) {
                currentBlue = 255;
            }

            graphics.setColor(currentRed, currentGreen, currentBlue);
            // The first and last row colours are kept in borderColorTop and borderBottom.
            if (row == 0) {
                borderColorTop = graphics.getColor();
            }
            if (row + 1 == height) {
                borderBottom = graphics.getColor();
            }

            graphics.fillRect(x, y + row, width, 1);
        }

        // flatFill adds 1-pixel white edges at x and at x + width, the second one pixel past the
        // band.
        if (flatFill) {
            graphics.setColor(0xffffff);
            graphics.fillRect(x, y, 1, height);
            graphics.fillRect(x + width, y, 1, height);
        }
    }

    private static int borderColorTop;
    private static int borderBottom;

    /**
     * Modes 0, 1 and 2 select left, diagonal and right; any other mode sets no flag, so nothing is
     * drawn. The five rows go upward from y1 and y2, y - 1 to y - 5, indenting from row 3 on.
     */
    private static void drawRoundedBorder(int x1, int y1, int x2, int y2,
                                          int color, int mode, boolean fill) {
        if (mode < 0 && mode > 2) return;
        boolean left = false;
        boolean diagonal = false;
        boolean right = false;
        int inset = 1;

        graphics.setColor(color);
        if (mode == 0) {
            left = true;
        } else if (mode == 1) {
            diagonal = true;
        } else if (mode == 2) {
            right = true;
        }

        for (int i = 1; i <= 2; i++) {
            graphics.setColor(color);
            if (right) {
                drawLine(graphics, x1 + 1, y1 - i, x2 - 1, y2 - i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x1 + 1, y1 - i, 1, 1);
                    graphics.fillRect(x2 - 1, y2 - i, 1, 1);
                }
            } else if (left) {
                drawLine(graphics, x1 + 1, y1 - i, x2, y2 - i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x1 + 1, y1 - i, 1, 1);
                }
            } else if (diagonal) {
                drawLine(graphics, x2 - 1, y2 - i, x1, y1 - i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x2 - 1, y2 - i, 1, 1);
                }
            }
        }

        for (int i = 3; i <= 5; i++) {
            graphics.setColor(color);
            // inset runs 2, 3, 4 over rows 3 to 5. With fill, row 5 is drawn all white; earlier
            // rows only get white end pixels.
            inset++;
            if (right) {
                if (i < 5) {
                    drawLine(graphics, x1 + inset, y1 - i, x2 - inset, y2 - i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x1 + inset, y1 - i, 1, 1);
                        graphics.fillRect(x1 + inset + 1, y1 - i, 1, 1);
                        graphics.fillRect(x2 - inset, y2 - i, 1, 1);
                        graphics.fillRect(x2 - inset - 1, y2 - i, 1, 1);
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x1 + inset + 1, y1 - i, x2 - inset - 1, y2 - i);
                }
            } else if (left) {
                if (i < 5) {
                    drawLine(graphics, x1 + inset, y1 - i, x2, y2 - i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x1 + inset, y1 - i, 1, 1);
                        if (i == 4) {
                            graphics.fillRect(x1 + inset + 1, y1 - i, 1, 1);
                        }
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x1 + inset + 1, y1 - i, x2, y2 - i);
                }
            } else if (diagonal) {
                if (i < 5) {
                    drawLine(graphics, x2 - inset, y2 - i, x1, y1 - i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x2 - inset, y2 - i, 1, 1);
                        if (i == 4) {
                            graphics.fillRect(x2 - inset - 1, y2 - i, 1, 1);
                        }
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x2 - inset - 1, y2 - i, x1, y1 - i);
                }
            }
        }
    }

    /**
     * Same shapes as drawRoundedBorder, but the five rows go downward, y + 0 to y + 4, and the
     * all-white row with fill is i == 4.
     */
    private static void drawFlatBorder(int x1, int y1, int x2, int y2,
                                       int color, int mode, boolean fill) {
        if (mode < 0 && mode > 2) return;
        boolean left = false;
        boolean diagonal = false;
        boolean right = false;
        int inset = 1;

        graphics.setColor(color);
        if (mode == 0) {
            left = true;
        } else if (mode == 1) {
            diagonal = true;
        } else if (mode == 2) {
            right = true;
        }

        for (int i = 0; i < 2; i++) {
            graphics.setColor(color);
            if (right) {
                drawLine(graphics, x1 + 1, y1 + i, x2 - 1, y2 + i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x1 + 1, y1 + i, 1, 1);
                    graphics.fillRect(x1 + 1, y1 + i, 1, 1);
                }
            } else if (left) {
                drawLine(graphics, x1 + 1, y1 + i, x2, y2 + i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x1 + 1, y1 + i, 1, 1);
                }
            } else if (diagonal) {
                drawLine(graphics, x2 - 1, y2 + i, x1, y1 + i);
                if (fill) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x2 - 1, y2 + i, 1, 1);
                }
            }
        }

        for (int i = 2; i < 5; i++) {
            inset++;
            graphics.setColor(color);
            if (right) {
                if (i < 4) {
                    drawLine(graphics, x1 + inset, y1 + i, x2 - inset, y2 + i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x1 + inset, y1 + i, 1, 1);
                        graphics.fillRect(x1 + inset + 1, y1 + i, 1, 1);
                        graphics.fillRect(x2 - inset, y2 + i, 1, 1);
                        graphics.fillRect(x2 - inset - 1, y2 + i, 1, 1);
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x1 + inset + 1, y1 + i, x2 - inset - 1, y2 + i);
                }
            } else if (left) {
                if (i < 4) {
                    drawLine(graphics, x1 + inset, y1 + i, x2, y2 + i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x1 + inset, y1 + i, 1, 1);
                        if (i == 3) {
                            graphics.fillRect(x1 + inset + 1, y1 + i, 1, 1);
                        }
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x1 + inset + 1, y1 + i, x2, y2 + i);
                }
            } else if (diagonal) {
                if (i < 4) {
                    drawLine(graphics, x2 - inset, y2 + i, x1, y1 + i);
                    if (fill) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(x2 - inset, y2 + i, 1, 1);
                        if (i == 3) {
                            graphics.fillRect(x2 - inset - 1, y2 + i, 1, 1);
                        }
                    }
                } else {
                    if (fill) {
                        graphics.setColor(0xffffff);
                    }
                    drawLine(graphics, x2 - inset - 1, y2 + i, x1, y1 + i);
                }
            }
        }
    }

    /**
     * Paints every second row from y; height 5 gives three rows.
     */
    private static void drawScanlines(int x, int y, int width, int height) {
        int right = x + width;
        int bottom = y + height;
        graphics.setColor(0xa9aaa4);
        for (int i = y; i < bottom; i += 2) {
            graphics.fillRect(x, i, right - x, 1);
        }
    }

    /**
     * Draws a 2-pixel-thick line by stamping 2x2 blocks from both ends at once, each end moving 2
     * pixels per step toward the other. Because the ends meet in the middle, about a quarter of
     * the major delta in steps covers the whole length.
     */
    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int fraction = 0;
        int step = 0;
        int counter = 0;

        // This return is needed before the slope division below: with both deltas zero the else
        // branch would divide by zero.
        if (x1 == x2 && y1 == y2) {
            graphics.fillRect(x1 - 1, y1 - 1, 2, 2);
            return;
        }

        // A zero delta counts as negative here: dx == 0 gives direction 3 or 4, and dy == 0 with
        // dx > 0 gives 2.
        int direction = dx > 0 ? (dy > 0 ? 1 : 2) : (dy > 0 ? 3 : 4);

        dx = Math.abs(dx);
        dy = Math.abs(dy);

        int lineLength;
        // On a tie (dx == dy) the y axis is treated as major.
        if (dx > dy) {
            step = 1;
            lineLength = (dx >> 2) + 1;
            // Slope in 1/128 units. Example: dx 40, dy 20 gives counter 64 and lineLength 11, so
            // the minor axis advances every second step.
            counter = (dy << 7) / dx;
        } else {
            step = 2;
            lineLength = (dy >> 2) + 1;
            counter = (dx << 7) / dy;
        }

        for (int i = 0; i <= lineLength; i++) {
            graphics.fillRect(x1, y1 - 1, 2, 2);
            graphics.fillRect(x2, y2, 2, 2);
            fraction += counter;
            switch (direction) {
                case 1:
                    if (step == 1) {
                        // The threshold 124 sits just below 128, so the minor axis steps slightly
                        // early and rounds up rather than down.
                        if (fraction >= 124) {
                            fraction -= 128;
                            y1 += 2;
                            y2 -= 2;
                        }
                        x1 += 2;
                        x2 -= 2;
                    } else {
                        if (fraction >= 124) {
                            fraction -= 128;
                            x1 += 2;
                            x2 -= 2;
                        }
                        y1 += 2;
                        y2 -= 2;
                    }
                    break;
                case 2:
                    if (step == 1) {
                        if (fraction >= 124) {
                            fraction -= 128;
                            y1 -= 2;
                            y2 += 2;
                        }
                        x1 += 2;
                        x2 -= 2;
                    } else {
                        if (fraction >= 124) {
                            fraction -= 128;
                            x1 += 2;
                            x2 -= 2;
                        }
                        y1 -= 2;
                        y2 += 2;
                    }
                    break;
                case 3:
                    if (step == 1) {
                        if (fraction >= 124) {
                            fraction -= 128;
                            y1 += 2;
                            y2 -= 2;
                        }
                        x1 -= 2;
                        x2 += 2;
                    } else {
                        if (fraction >= 124) {
                            fraction -= 128;
                            x1 -= 2;
                            x2 += 2;
                        }
                        y1 += 2;
                        y2 -= 2;
                    }
                    break;
                case 4:
                    if (step == 1) {
                        if (fraction >= 124) {
                            fraction -= 128;
                            y1 -= 2;
                            y2 += 2;
                        }
                        x1 -= 2;
                        x2 += 2;
                    } else {
                        if (fraction >= 124) {
                            fraction -= 128;
                            x1 -= 2;
                            x2 += 2;
                        }
                        y1 -= 2;
                        y2 += 2;
                    }
                    break;
            }
        }
    }

    /**
     * With centerY 0 the bar is centred on the 320-pixel screen: comboStep 0 gives top 107 and
     * height 106, and each step adds 3 to top and takes 6 from height. Otherwise the height is 53
     * plus 3 per step, centred on centerY.
     */
    private static void drawSeparator(Graphics graphics, int centerY) {
        int top = 107 + comboStep * 3;
        int height = 320 - (top << 1);
        if (centerY != 0) {
            height = 53 + comboStep * 3;
            top = centerY - (height >> 1);
        }

        if (screenId == 11 && actionSlots[0] == 8) {
            top -= 80;
        }

        // From each edge inward: white, magenta and white bands of 2 pixels, a 2-pixel gap, then
        // the gradient starting 8 pixels in.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, top, 240, 2);
        graphics.fillRect(0, top + 4, 240, 2);
        graphics.fillRect(0, top + height - 2, 240, 2);
        graphics.fillRect(0, top + height - 6, 240, 2);

        graphics.setColor(0xcc0099);
        graphics.fillRect(0, top + 2, 240, 2);
        graphics.fillRect(0, top + height - 4, 240, 2);

        fillGradientRect(graphics, 0, top + 8, 240, height - 16, 0xcc0099, 0x330066, false);
    }

    /**
     * Puts the value into the first free slot. -1 marks a free slot, so actionSlots must be filled
     * with -1 beforehand; when all three are taken the value is dropped.
     */
    static void claimSlot(int slot) {
        boolean firstFree = false;
        for (int i = 0; i < 3; i++) {
            if (actionSlots[i] == -1) {
                actionSlots[i] = slot;
                firstFree = (i == 0);
                break;
            }
        }
        // Combo state is reset only when the queue was empty, i.e. the value landed in slot 0.
        // Value 12 starts at comboStep -1 and restarts effectSprite; any other value starts at 0
        // and clears active.
        if (firstFree) {
            comboStep = -1;
            comboTimer = 0;
            if (slot == 12) {
                effectSprite.setAnimation(0, -1);
            } else {
                comboStep = 0;
                active = false;
            }
        }
    }

    /**
     * The magnitude of cursorOffset picks frame 12 + |offset| - 1 and the sign only changes the
     * last drawFrame argument; -2 and 2 both use frame 13. Zero draws nothing.
     */
    private static void drawCursor() {
        if (cursorOffset != 0) {
            if (cursorOffset < 0) {
                cursorSprites.drawFrame(graphics, 12 - cursorOffset - 1, 282 + gameOffsetX, 77 + gameOffsetY, 1);
            } else {
                cursorSprites.drawFrame(graphics, 12 + cursorOffset - 1, 282 + gameOffsetX, 77 + gameOffsetY, 0);
            }
        }
    }

    /**
     * Each index owns a block of four frames: index * 4 + |cursorOffset|.
     */
    private static void drawCursorAt(int index) {
        if (cursorOffset < 0) {
            cursorSprites.drawFrame(graphics, (index << 2) - cursorOffset, 282 + gameOffsetX, 77 + gameOffsetY, 1);
        } else {
            cursorSprites.drawFrame(graphics, (index << 2) + cursorOffset, 282 + gameOffsetX, 77 + gameOffsetY, 0);
        }
    }

    /**
     * drawRect covers width + 1 pixels, hence width - 1 and width - 5 for the outer and inset
     * frames.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        fillGradientRect(graphics, x, y, width, height, 0x0f8484, 0x5fe4e4, false);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    }

    private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int value) {
        // Clamp order matters: a value past the end puts the thumb exactly at y + height, which
        // skips the gap fill and tile 27 below; a value within the last 12 pixels stops at y +
        // height - 12. Example with y 100, height 100: value 95 gives 188, value 150 gives 200.
        int thumbY = y + value;
        if (thumbY > y + height) {
            thumbY = y + height;
        } else if (thumbY > y + height - 12) {
            thumbY = y + height - 12;
        } else if (thumbY < y) {
            thumbY = y;
        }

        // Three 1-pixel outline lines, 7, 6 and 5 pixels outside the box, shade from black to
        // light grey; the white fills cover the remaining gap, and tile 25 caps the four corners
        // with last argument 0 to 3.
        graphics.setColor(0x000000);
        GameCanvas.graphics.fillRect(x, y - 7, width - 1, 1);
        GameCanvas.graphics.fillRect(x - 7, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x + width + 7 - 1, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x, y + height + 7 - 1, width - 1, 1);

        graphics.setColor(0xcdcdcd);
        GameCanvas.graphics.fillRect(x, y - 7 + 1, width - 1, 1);
        GameCanvas.graphics.fillRect(x - 7 + 1, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x + width + 7 - 2, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x, y + height + 7 - 2, width - 1, 1);

        graphics.setColor(0xf0f0f0);
        GameCanvas.graphics.fillRect(x, y - 7 + 2, width - 1, 1);
        GameCanvas.graphics.fillRect(x - 7 + 2, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x + width + 7 - 3, y, 1, height - 1);
        GameCanvas.graphics.fillRect(x, y + height + 7 - 3, width - 1, 1);

        graphics.setColor(0xffffff);
        graphics.fillRect(x, y - 7 + 3, width, 4);
        graphics.fillRect(x - 7 + 3, y, width + 14 - 6, height);
        graphics.fillRect(x, y + height, width, 4);

        buttonSprites.drawTile(graphics, 25, x - 7, y - 7, 0);
        buttonSprites.drawTile(graphics, 25, x + width, y - 7, 1);
        buttonSprites.drawTile(graphics, 25, x + width, y + height, 3);
        buttonSprites.drawTile(graphics, 25, x - 7, y + height, 2);

        // A negative value hides the thumb entirely.
        if (value >= 0) {
            buttonSprites.drawTile(graphics, 26, x - 12, thumbY, 0);
            if (thumbY < y + height) {
                graphics.setColor(0xffffff);
                int mid = thumbY + 6 - 1;
                graphics.fillRect(x - 7, mid, 7, 7);
                buttonSprites.drawTile(graphics, 27, x - 7 - 1, thumbY + 12 - 3, 0);
                buttonSprites.drawTile(graphics, 27, x - 7, thumbY + 12 - 3, 0);
            }
        }
    }

    public static final int[] tileMasks = new int[]{8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024};

}
