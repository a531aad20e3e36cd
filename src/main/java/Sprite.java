/*
 * Loads a packed sprite bank from a byte array and draws from it. Frames are palette-indexed
 * bitmaps, subframes group glyph entries that place frames or nested subframes at offsets, and
 * regions group timed parts used for animation. load fills these tables and a packed pixel store;
 * prepareFrameRange can turn frames into cached Images, after which the packed data may be
 * dropped. Drawing runs from drawPart through drawParts and drawSubPart down to drawFrameClipped,
 * which uses a cached image or decodes pixels with decodeFrame. Text treats subframe 0's entries
 * as a font, and all instances share the static target Graphics, textStart/textEnd and the pixel
 * and wrap buffers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    /**
     * Target of every draw call; each public draw entry point sets it before drawing, so it must
     * not be used before one of them has run.
     */
    private static Graphics graphics;

    /**
     * Maps the low three flip bits of a draw's flags to a drawRegion transform, so flags 1 selects
     * 2 (the MIDP mirror transform) and flags 3 selects 3.
     */
    private static int[] transformOrder = { 0, 2, 1, 3, 5, 7, 4, 6 };

    /**
     * Output of measureLines: widest line in pixels, with the trailing spacing removed.
     */
    static int maxLineWidth;

    /**
     * Output of measureLines: 13 pixels per line, so text with one newline measures 26.
     */
    static int textHeight;

    /**
     * Maps a character code below 256 to its glyph entry number in subframe 0.
     */
    byte[] charIndex;

    private int slot = 0;

    /**
     * Shared result of wrapTextBytes; each call overwrites it, so a caller must finish with one
     * result before wrapping other text.
     */
    private static short[] wrapBuffer = new short[100];

    /**
     * When non-negative, textStart and textEnd limit drawTextLine and measureLines to characters
     * from textStart up to, but not including, textEnd.
     */
    private static int textStart = -1;

    private static int textEnd = -1;

    /**
     * Palette restored after a text draw, so colour codes inside the text do not outlast it.
     */
    private int savedPalette;

    /**
     * When false, the next drawTextLine neither saves nor restores the palette; drawTextLine sets
     * it back to true on entry.
     */
    private boolean keepPalette;

    /**
     * Scratch output of decodeFrame, shared by every sprite, so decoded pixels are only valid
     * until the next decode.
     */
    private static int[] pixelBuffer = new int[0x4000];

    private int frameCount;

    /**
     * Width and height per frame, read as unsigned bytes everywhere, so each is 0..255 and a zero
     * size means nothing is drawn.
     */
    byte[] frameWidths;

    byte[] frameHeights;

    /**
     * Number of glyph entries in each subframe and the index of its first entry in the glyph
     * tables.
     */
    byte[] subFrameCount;

    short[] subFrameStart;

    /**
     * Glyph entries: the frame or subframe drawn, its offset, and flags where bit 16 marks a
     * nested subframe and the low four bits are XORed into the draw flags.
     */
    byte[] glyphIndex;

    short[] glyphOffsetX;

    short[] glyphOffsetY;

    byte[] glyphFlags;

    /**
     * Regions are runs of parts: regionStart gives the first part, and the count gives how many
     * parts follow.
     */
    private byte[] regionFrameCount;

    short[] regionStart;

    /**
     * Per part: the subframe it draws, how many ticks it lasts, its offset and its flip flags.
     */
    byte[] partIndex;

    private byte[] partDuration;

    byte[] partOffsetX;

    byte[] partOffsetY;

    byte[] partFlags;

    /**
     * Bit 1024 selects 16-bit glyph offsets and bit 16777216 marks that palettes and pixel data
     * follow the tables.
     */
    private int formatFlags;

    /**
     * Up to 16 palettes of ARGB values, indexed by currentPalette.
     */
    private int[][] palettes;

    private int paletteCount;

    private int paletteSize;

    private int currentPalette;

    /**
     * Set when any palette entry has an alpha byte other than 0xFF; passed to drawRGB for frames
     * drawn without a cached image.
     */
    private boolean hasAlpha;

    private short compression;

    /**
     * For compression 25840: indexMask selects a pixel's palette index from a byte and indexShift
     * moves past it to the repeat count.
     */
    private int indexMask;

    private int indexShift;

    /**
     * Compressed pixels of all frames back to back; packedOffsets[i] is where frame i's data
     * begins.
     */
    private byte[] packedPixels;

    private int[] packedOffsets;

    /**
     * Cached images indexed by palette, then frame; a null entry makes drawFrameClipped decode the
     * frame again.
     */
    Image[][] imageCache;

    private boolean dirty = false;

    /**
     * Frame the animation jumps back to after its last frame; a negative value makes it stop on
     * the last frame.
     */
    private int loopFrame = -1;

    private int animFrame;

    private int animTick;

    private int animSequence;

    private int animTransform;

    /**
     * Parallel arrays of up to 100 entries; entry i names a sprite and the palette row and frame
     * column of one cached image that clearCache releases.
     */
    private static Sprite[] activeSprites;

    private static int[] cacheCol;

    private static int[] cacheRow;

    private static int cacheCount;

    /**
     * Multi-byte numbers are little-endian: Java evaluates the left operand first, so the first
     * byte read is the low one. A failure is caught and printed, leaving the fields read so far in
     * place.
     */
    final void load(byte[] data, int off) {
        try {
            System.gc();

            // header fields are read from fixed positions, the offset only advances past them
            off++;
            // Eight bytes of header are skipped in all: two leading bytes, four flag bytes and two
            // frame-count bytes.
            off++;
            off++;
            this.formatFlags = (data[2] & 0xff);
            off++;
            this.formatFlags += ((data[3] & 0xff) << 8);
            off++;
            this.formatFlags += ((data[4] & 0xff) << 0x10);
            off++;
            this.formatFlags += ((data[5] & 0xff) << 0x18);
            off++;
            this.frameCount = (data[6] & 0xff);
            off++;
            this.frameCount += ((data[7] & 0xff) << 8);
            // Each frame takes two bytes, width then height.
            if (this.frameCount > 0) {
                this.frameWidths = new byte[this.frameCount];
                this.frameHeights = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; i++) {
                    this.frameWidths[i] = data[off++];
                    this.frameHeights[i] = data[off++];
                }
            }

            int j;
            // Glyph entries take four bytes each, or six when flag 1024 widens the offsets to 16
            // bits.
            if ((j = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0) {
                this.glyphIndex = new byte[j];
                this.glyphOffsetX = new short[j];
                this.glyphOffsetY = new short[j];
                this.glyphFlags = new byte[j];
                for (int i = 0; i < j; i++) {
                    this.glyphIndex[i] = data[off++];
                    if ((this.formatFlags & 1024) != 0) {
                        this.glyphOffsetX[i] = (short) ((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                        this.glyphOffsetY[i] = (short) ((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                    } else {
                        // Narrow offsets are signed bytes, so they range from -128 to 127.
                        this.glyphOffsetX[i] = data[off++];
                        this.glyphOffsetY[i] = data[off++];
                    }
                    this.glyphFlags[i] = data[off++];
                }
            }

            // Each subframe record is four bytes: count, one unused byte, then a 16-bit start; a
            // further four bytes per subframe follow the whole table and are skipped.
            if ((j = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0) {
                this.subFrameCount = new byte[j];
                this.subFrameStart = new short[j];
                for (int i = 0; i < j; i++) {
                    this.subFrameCount[i] = data[off++];
                    off++;
                    this.subFrameStart[i] = (short) ((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                }
                off += (j << 2);
            }

            // Each part record is five bytes: subframe, duration, x, y, flags.
            if ((j = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0) {
                this.partIndex = new byte[j];
                this.partDuration = new byte[j];
                this.partOffsetX = new byte[j];
                this.partOffsetY = new byte[j];
                this.partFlags = new byte[j];
                for (int i = 0; i < j; i++) {
                    this.partIndex[i] = data[off++];
                    this.partDuration[i] = data[off++];
                    this.partOffsetX[i] = data[off++];
                    this.partOffsetY[i] = data[off++];
                    this.partFlags[i] = data[off++];
                }
            }

            // Each region record is four bytes: part count, one unused byte, then a 16-bit first
            // part.
            if ((j = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0) {
                this.regionFrameCount = new byte[j];
                this.regionStart = new short[j];
                for (int i = 0; i < j; i++) {
                    this.regionFrameCount[i] = data[off++];
                    off++;
                    this.regionStart[i] = (short) ((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                }
            }

            if ((this.formatFlags & 16777216) != 0) {
                int pi = 0;
                int val;
                // Held as a short, so a 16-bit value above 32767 comes out negative, which is why
                // it is compared with -30584.
                short palFormat = (short) ((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                this.paletteCount = data[off++] & 0xff;
                this.paletteSize = data[off++] & 0xff;
                // A size byte of 0 stands for 256 entries, since 256 does not fit in a byte.
                if (this.paletteSize == 0) {
                    this.paletteSize = 256;
                }

                this.palettes = new int[16][];
                for (int i = 0; i < this.paletteCount; i++) {
                    this.palettes[i] = new int[this.paletteSize];
                    // Palette entries are only read for this format; with any other value each
                    // palette stays zero-filled and no bytes are consumed.
                    if (palFormat == -30584) {
                        for (int k = 0; k < this.paletteSize; k++) {
                            val = ((data[off++] & 0xff) << 0) + ((data[off++] & 0xff) << 8)
                                    + ((data[off++] & 0xff) << 16) + ((data[off++] & 0xff) << 24);
                            if ((val & 0xff000000) != -16777216) {
                                this.hasAlpha = true;
                            }
                            this.palettes[i][k] = val;
                        }
                    }
                }
                compression = (short) ((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
                int bits;
                // Counts the bits needed for a palette index: for 16 entries bits starts at 15,
                // the loop runs four times, indexShift becomes 4 and indexMask ends at 16 - 1 =
                // 15.
                if (compression == 25840) {
                    bits = this.paletteSize - 1;
                    this.indexMask = 1;
                    this.indexShift = 0;
                    while (bits != 0) {
                        bits >>= 1;
                        this.indexMask <<= 1;
                        this.indexShift++;
                    }

                    this.indexMask--;
                }

                // Two passes over the frame blocks: the first, with pi, only sums the 2-byte
                // lengths to size packedPixels and record offsets, and the second copies. With
                // lengths 10 and 6 the offsets are 0 and 10 and the store holds 16 bytes.
                if (this.frameCount > 0) {
                    this.packedOffsets = new int[this.frameCount];
                    val = 0;
                    pi = off;
                    for (int i = 0; i < this.frameCount; i++) {
                        bits = (data[pi++] & 0xff) + ((data[pi++] & 0xff) << 8);
                        this.packedOffsets[i] = val;
                        pi += bits;
                        val += bits;
                    }

                    this.packedPixels = new byte[val];
                    for (int i = 0; i < this.frameCount; i++) {
                        bits = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
                        System.arraycopy(data, off, this.packedPixels, this.packedOffsets[i], bits);
                        off += bits;
                    }
                }
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e + " ASprite.Load()");
        }
    }

    /**
     * Builds images for every frame in the given palette from the packed pixels, then frees the
     * packed data.
     */
    final void prepareFrames(int palette, int first, int last, int source) {
        prepareFrameRange(palette, 0, -1, -1, true);
    }

    /**
     * Fills imageCache[palette] for frames first..last, where last -1 means the final frame. A
     * source of 0 or more copies image references from that palette's row, which must already be
     * filled; otherwise frames are decoded. With free set, the packed pixels are dropped, and
     * decodeFrame then returns null, so only cached frames can be drawn.
     */
    final void prepareFrameRange(int palette, int first, int last, int source, boolean free) {
        if (this.frameCount == 0) {
            return;
        }

        if (last == -1) {
            last = this.frameCount - 1;
        }

        if (this.imageCache == null) {
            // The cache rows are sized by paletteCount, so palette must be below it.
            this.imageCache = new Image[this.paletteCount][];
        }

        int saved;
        if ((this.formatFlags & 16777216) != 0) {
            if (this.imageCache[palette] == null) {
                this.imageCache[palette] = new Image[this.frameCount];
            }

            if (source >= 0) {
                for (int j = first; j <= last; j++) {
                    this.imageCache[palette][j] = this.imageCache[source][j];
                }
            } else {
                // decodeFrame reads currentPalette, so it is switched to the requested palette for
                // the decode and restored afterwards.
                saved = this.currentPalette;
                this.currentPalette = palette;
                System.gc();
                for (int j = first; j <= last; j++) {
                    int w = this.frameWidths[j] & 255;
                    int h = this.frameHeights[j] & 255;
                    if (w > 0 && h > 0) {
                        int[] pixels;
                        if ((pixels = decodeFrame(j)) != null) {
                            // Alpha is judged per frame from its decoded pixels, so a frame that
                            // is fully opaque gets an opaque image.
                            boolean alpha = false;
                            int count = w * h;
                            for (int k = 0; k < count; k++) {
                                if ((pixels[k] & 0xff000000) != -16777216) {
                                    alpha = true;
                                    break;
                                }
                            }

                            this.imageCache[palette][j] = Image.createRGBImage(pixels, w, h, alpha);
                        }
                    }
                }

                System.gc();
                this.currentPalette = saved;
            }
        }

        if (free) {
            this.packedPixels = null;
            this.packedOffsets = null;
            System.gc();
        }

        System.gc();
    }

    /**
     * Drops the frame, glyph, part, region, palette and pixel tables while keeping imageCache and
     * charIndex. Drawing methods that index these tables cannot be used afterwards.
     */
    final void releaseData() {
        this.frameWidths = null;
        this.frameHeights = null;
        this.subFrameCount = null;
        this.subFrameStart = null;
        this.glyphIndex = null;
        this.glyphOffsetX = null;
        this.glyphOffsetY = null;
        this.glyphFlags = null;
        this.regionFrameCount = null;
        this.regionStart = null;
        this.partIndex = null;
        this.partDuration = null;
        this.partOffsetX = null;
        this.partOffsetY = null;
        this.partFlags = null;
        this.palettes = null;
        this.packedPixels = null;
        this.packedOffsets = null;
    }

    /**
     * Parts of a region are stored in a row from regionStart, so index 0 is the region's first
     * part; the value is unsigned, 0..255.
     */
    final int getFrameDuration(int region, int index) {
        return partDuration[regionStart[region] + index] & 0xFF;
    }

    final int getRegionFrameCount(int region) {
        return regionFrameCount[region] & 0xFF;
    }

    /**
     * The string goes to UTF-8 and drawTextLine decodes it back. Anchor bits follow the Graphics
     * constants, so any of 1, 2, 8 or 32 measures the text first.
     */
    final void drawText(Graphics graphics, String s, int x, int y, int anchor) {
        Sprite.graphics = graphics;
        try {
            drawTextLine(s.getBytes("UTF-8"), x, y, anchor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void drawSprite(Graphics graphics, int frame, int x, int y, int flags) {
        Sprite.graphics = graphics;
        drawParts(frame, x, y, flags);
    }

    final void drawFrame(Graphics graphics, int frame, int x, int y, int flags) {
        Sprite.graphics = graphics;
        drawFrameClipped(frame, x, y, flags);
    }

    /**
     * Draws part number part of region frame. Flip flags 1 and 2 negate the part's x and y
     * offsets, and the part's own flags are XORed in: & binds tighter than ^, so flags 1 with part
     * flags 3 gives 2.
     */
    final void drawPart(int frame, int part, int x, int y, int flags) {
        int dx;
        int dy;
        part = this.regionStart[frame] + part;
        frame = this.partIndex[part] & 255;
        if ((flags & 4) != 0) {
            if ((flags & 1) != 0) {
                dx = x - this.partOffsetX[part];
            } else {
                dx = x + this.partOffsetX[part];
            }
            if ((flags & 2) != 0) {
                dy = y - this.partOffsetY[part];
            } else {
                dy = y + this.partOffsetY[part];
            }
        } else {
            if ((flags & 1) != 0) {
                dx = x - this.partOffsetX[part];
            } else {
                dx = x + this.partOffsetX[part];
            }
            if ((flags & 2) != 0) {
                dy = y - this.partOffsetY[part];
            } else {
                dy = y + this.partOffsetY[part];
            }
        }
        drawParts(frame, dx, dy, flags ^ this.partFlags[part] & 15);
    }

    /**
     * Draws every glyph entry of the subframe in order; an entry flagged 16 recurses back here
     * with its own subframe.
     */
    final void drawParts(int frame, int x, int y, int flags) {
        int n;
        int i = 0;
        for (n = this.subFrameCount[frame] & 255; i < n; i++) {
            drawSubPart(frame, i, x, y, flags);
        }
    }

    /**
     * Places one glyph entry of a subframe. Glyph flags 64 to 67 move the frame index into the
     * range from 256 up. Flag 4 swaps axes, so the x offset moves y and the y offset moves x. A
     * horizontal flip of a plain frame subtracts offset plus width: offset 3 and width 10 at x 100
     * give dx 87, so the image spans 87..97, the mirror of 103..113.
     */
    private void drawSubPart(int frame, int part, int x, int y, int flags) {
        int dx;
        int dy;
        part = (this.subFrameStart[frame] + part);
        int glyphFlag = this.glyphFlags[part] & 255;
        frame = this.glyphIndex[part] & 255;
        if (glyphFlag >= 64 && glyphFlag <= 67) {
            frame += 256;
        }

        if ((flags & 4) != 0) {
            if ((glyphFlag & 16) != 0) {
                if ((flags & 1) != 0) {
                    dy = y - this.glyphOffsetX[part];
                } else {
                    dy = y + this.glyphOffsetX[part];
                }
                if ((flags & 2) != 0) {
                    dx = x - this.glyphOffsetY[part];
                } else {
                    dx = x + this.glyphOffsetY[part];
                }
            } else {
                if ((flags & 1) != 0) {
                    dy = y - (this.glyphOffsetX[part] + (this.frameWidths[frame] & 255));
                } else {
                    dy = y + this.glyphOffsetX[part];
                }
                if ((flags & 2) != 0) {
                    dx = x - (this.glyphOffsetY[part] + (this.frameHeights[frame] & 255));
                } else {
                    dx = x + this.glyphOffsetY[part];
                }
            }
        } else if ((glyphFlag & 16) != 0) {
            if ((flags & 1) != 0) {
                dx = x - this.glyphOffsetX[part];
            } else {
                dx = x + this.glyphOffsetX[part];
            }
            if ((flags & 2) != 0) {
                dy = y - this.glyphOffsetY[part];
            } else {
                dy = y + this.glyphOffsetY[part];
            }
        } else {
            if ((flags & 1) != 0) {
                dx = x - (this.glyphOffsetX[part] + (this.frameWidths[frame] & 255));
            } else {
                dx = x + this.glyphOffsetX[part];
            }
            if ((flags & 2) != 0) {
                dy = y - (this.glyphOffsetY[part] + (this.frameHeights[frame] & 255));
            } else {
                dy = y + this.glyphOffsetY[part];
            }
        }

        // Nested subframes have no size of their own, so only plain frames subtract their width
        // and height when flipped.
        if ((glyphFlag & 16) != 0) {
            drawParts(frame, dx, dy, flags ^ glyphFlag & 15);
        } else {
            drawFrameClipped(frame, dx, dy, flags ^ glyphFlag & 15);
        }
    }

    /**
     * Draws a frame with its top-left at x, y, and skips it when it lies wholly outside the clip
     * rectangle. The >= tests still draw a frame that only touches the clip edge. Frames are only
     * drawn when flag 16777216 was set at load.
     */
    final void drawFrameClipped(int frame, int x, int y, int flags) {
        int w = this.frameWidths[frame] & 255;
        int h = this.frameHeights[frame] & 255;
        if (w > 0 && h > 0) {
            int cx = graphics.getClipX();
            int cy = graphics.getClipY();
            int cw = graphics.getClipWidth();
            int ch = graphics.getClipHeight();
            if (x + w >= cx && y + h >= cy && x < cx + cw && y < cy + ch) {
                Image mutable = null;
                if ((this.formatFlags & 16777216) != 0) {
                    if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
                        mutable = this.imageCache[this.currentPalette][frame];
                    }
                    // Without a cached image, the frame is decoded into the shared buffer and
                    // mirrored in place: flag 1 swaps columns in each row, flag 2 swaps rows. For
                    // w 5 the middle column, index 2, stays put.
                    if (mutable == null) {
                        int[] pixels;
                        if ((pixels = decodeFrame(frame)) == null) {
                            return;
                        }
                        if ((flags & 1) != 0) {
                            for (int row = 0; row < h; row++) {
                                int half = w >> 1;
                                for (int col = 0; col < half; col++) {
                                    int left = (row * w) + col;
                                    int right = ((row + 1) * w) - col - 1;
                                    int temp = pixels[left];
                                    pixels[left] = pixels[right];
                                    pixels[right] = temp;
                                }
                            }
                        }

                        if ((flags & 2) != 0) {
                            int half = h >> 1;
                            for (int row = 0; row < half; row++) {
                                for (int col = 0; col < w; col++) {
                                    int top = (row * w) + col;
                                    int bottom = ((h - row - 1) * w) + col;
                                    int temp = pixels[top];
                                    pixels[top] = pixels[bottom];
                                    pixels[bottom] = temp;
                                }
                            }
                        }

                        graphics.drawRGB(pixels, 0, w, x, y, w, h, this.hasAlpha);
                        return;
                    }
                    // Cached images are flipped by drawRegion using the transform chosen by
                    // transformOrder.
                    graphics.drawRegion(mutable, 0, 0, w, h, transformOrder[flags & 7], x, y, 0);
                }
            }
        }
    }

    /**
     * Expands frame's packed pixels through the current palette into pixelBuffer and returns that
     * shared buffer. It returns null when the packed data has been freed or the current palette
     * slot is empty.
     */
    private int[] decodeFrame(int frame) {
        if (this.packedPixels != null && this.packedOffsets != null) {
            int w = this.frameWidths[frame] & 0xFF;
            int h = this.frameHeights[frame] & 0xFF;
            byte[] data = this.packedPixels;
            int src = this.packedOffsets[frame];
            int pos = 0;
            int total = w * h;
            int[] out = pixelBuffer;
            int[] palette;
            int value;
            if ((palette = this.palettes[this.currentPalette]) == null) {
                return null;
            }

            if (this.compression == 25840) {
                // low bits index the palette, high bits hold the repeat count
                while (pos < total) {
                    value = data[src++] & 255;
                    int rgb = palette[value & this.indexMask];
                    // The repeat count gives count + 1 pixels: with indexShift 4, byte 0x35 writes
                    // palette colour 5 four times.
                    value >>= this.indexShift;

                    for (; value-- >= 0; out[pos++] = rgb) {
                    }
                }
            } else if (this.compression == 10225) {
                while (pos < total) {
                    value = data[src++] & 255;

                    // A byte above 127 starts a run of (byte - 128) pixels in the colour named by
                    // the next byte, so 0x83 0x07 gives three pixels of colour 7; a smaller byte
                    // is a single palette index.
                    if (value > 127) {
                        int rgb = palette[data[src++] & 255];
                        for (value -= 128; value-- > 0; out[pos++] = rgb) {
                        }
                    } else {
                        out[pos++] = palette[value];
                    }
                }
            } else if (this.compression == 22258) {
                while (pos < total) {
                    value = data[src++] & 255;

                    // The reverse of the scheme above: a byte above 127 is followed by (byte -
                    // 128) single indices, and a smaller byte is a run length followed by one
                    // colour.
                    if (value > 127) {
                        for (value -= 128; value-- > 0; out[pos++] = palette[data[src++] & 255]) {
                        }
                    } else {
                        int rgb = palette[data[src++] & 255];

                        for (; value-- > 0; out[pos++] = rgb) {
                        }
                    }
                }
            } else if (this.compression == 5632) {
                while (pos < total) {
                    // Two 4-bit indices per byte, high nibble first; the & 15 mask removes the
                    // sign bits that the shift keeps.
                    out[pos++] = palette[data[src] >> 4 & 15];
                    out[pos++] = palette[data[src] & 15];
                    src++;
                }
            } else if (this.compression == 1024) {
                while (pos < total) {
                    // Four 2-bit indices per byte, taken from the highest bits down.
                    out[pos++] = palette[data[src] >> 6 & 3];
                    out[pos++] = palette[data[src] >> 4 & 3];
                    out[pos++] = palette[data[src] >> 2 & 3];
                    out[pos++] = palette[data[src] & 3];
                    src++;
                }
            } else if (this.compression == 512) {
                while (pos < total) {
                    // Eight 1-bit indices per byte, most significant bit first.
                    out[pos++] = palette[data[src] >> 7 & 1];
                    out[pos++] = palette[data[src] >> 6 & 1];
                    out[pos++] = palette[data[src] >> 5 & 1];
                    out[pos++] = palette[data[src] >> 4 & 1];
                    out[pos++] = palette[data[src] >> 3 & 1];
                    out[pos++] = palette[data[src] >> 2 & 1];
                    out[pos++] = palette[data[src] >> 1 & 1];
                    out[pos++] = palette[data[src] & 1];
                    src++;
                }
            } else if (this.compression == 22018) {
                while (pos < total) {
                    // One unsigned palette index per byte.
                    out[pos++] = palette[data[src++] & 255];
                }
            }

            return out;
        }

        return null;
    }

    /**
     * Returns the shared wrapBuffer: entry 0 holds the line count, then each line has a pair, the
     * index where it ends (exclusive) and its width in pixels.
     */
    final short[] wrapText(String text, int maxWidth, int reserved) {
        short[] array = null;
        try {
            array = wrapTextBytes(text.getBytes("UTF-8"), maxWidth);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * A line is broken once its width already exceeds maxWidth when the next character comes up.
     * Each newline ends a line at its own index. Two lines ending at 5 and 9 with widths 40 and 30
     * give {2, 5, 40, 9, 30}.
     */
    private short[] wrapTextBytes(byte[] data, int maxWidth) {
        String string = null;
        try {
            string = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int length = string.length();
        short width = 0;
        short count = 1;
        int start = 0;

        for (int pos = start; pos < length; ++pos) {
            int ch = string.charAt(pos);
            if (width > maxWidth) {
                // Before a listed punctuation mark, the break moves one character back, so the
                // character before it moves down with it. Its 13-pixel advance, the width used for
                // characters above 255, is taken off the recorded width.
                if (pos < string.length()) {
                    char next = string.charAt(pos);
                    // closing punctuation stays on the line it ends
                    if (next == 12290 || next == 65311 || next == 65281 || next == '\uff0c') {
                        wrapBuffer[count++] = (short) (pos - 1);
                        wrapBuffer[count++] = (short) (width - 13);
                        // With the decrement and the loop's increment, the punctuation mark is
                        // measured again as the first character of the new line.
                        --pos;
                    } else {
                        wrapBuffer[count++] = (short) pos;
                        wrapBuffer[count++] = width;
                    }
                } else {
                    wrapBuffer[count++] = (short) pos;
                    wrapBuffer[count++] = width;
                }

                width = 0;
            } else if (ch != '\n') {
                if (ch < ' ') {
                    // Code 1 carries a palette number in the next character, which takes no width,
                    // so both are skipped.
                    if (ch == 1) {
                        ++pos;
                        continue;
                    }
                    // Any other control character below space adds no width.
                    if (ch != 2) {
                        continue;
                    }
                    // Control code 2 takes the following character as a direct glyph index.
                    ch = string.charAt(++pos);
                } else if (ch < 255) {
                    ch = this.charIndex[ch] & 255;
                }
            } else {
                wrapBuffer[count++] = (short) pos;
                wrapBuffer[count++] = width;
                width = 0;
                continue;
            }

            int advance;
            if (ch > 255) {
                advance = 13;
            } else {
                // A character past subframe 0's glyph count, or one whose glyph names a frame that
                // does not exist, is measured as glyph 0.
                if (ch >= (this.subFrameCount[0] & 255)) {
                    ch = 0;
                }

                int glyphFrame;
                if ((glyphFrame = this.glyphIndex[ch] & 255) >= this.frameCount) {
                    glyphFrame = 0;
                    ch = 0;
                }

                // Advance is the glyph's frame width plus its x offset, plus glyph 0's x offset,
                // which acts as spacing between letters.
                advance = (this.frameWidths[glyphFrame] & 255) + this.glyphOffsetX[ch] + this.glyphOffsetX[0];
            }

            width = (short) (width + advance);
        }

        // A text ending on a newline adds no empty last line, since width is then 0.
        if (width != 0) {
            wrapBuffer[count++] = (short) length;
            wrapBuffer[count++] = width;
        }

        // count starts at 1 and each line adds 2, so count / 2 is the number of lines: three lines
        // leave count at 7 and store 3.
        wrapBuffer[0] = (short) (count / 2);
        return wrapBuffer;
    }

    final void drawWrappedText(String s, short[] lines, int x, int y, int width, int height, int anchor, boolean spaced) {
        try {
            drawTextBlockBytes(s.getBytes("UTF-8"), lines, x, y, anchor, spaced);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws each line of a wrapTextBytes result: line i runs from the previous line's end,
     * lines[2i - 1], to lines[2i + 1], and its width is lines[2i + 2]. Anchor 32 lifts the block
     * by the height of all but one line and anchor 2 by half that.
     */
    private void drawTextBlockBytes(byte[] data, short[] lines, int x, int y, int anchor, boolean spaced) {
        String string = null;
        try {
            string = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        short lineCount = lines[0];
        int lineH = 13;

        if ((anchor & 32) != 0) {
            y -= lineH * (lineCount - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineH * (lineCount - 1) >> 1;
        }

        savedPalette = currentPalette;

        int row = 0;
        for (int line = 0; line < lineCount; line++, row++) {
            textStart = ((line > 0) ? lines[(line - 1 << 1) + 1] : 0);
            textEnd = lines[(line << 1) + 1];

            // A line that follows a newline would start on that newline, so it is skipped.
            if (textStart < string.length() && string.charAt(textStart) == '\n') {
                textStart++;
            }

            int lx = x;
            if (spaced) {
                row++;
            }

            int ly = y + row * lineH;
            // Each line is aligned by its own width from the wrap result; vertical anchors also
            // subtract the height of frame 1, or half of it.
            if ((anchor & 43) != 0) {
                if ((anchor & 8) != 0) {
                    lx -= lines[line + 1 << 1];
                } else if ((anchor & 1) != 0) {
                    lx -= (lines[line + 1 << 1] >> 1);
                }

                if ((anchor & 32) != 0) {
                    ly -= frameHeights[1] & 255;
                } else if ((anchor & 2) != 0) {
                    ly -= (frameHeights[1] & 255) >> 1;
                }
            }

            // Turning saving off lets palette codes carry over from one line to the next; the
            // palette from before the block is restored once all lines are drawn.
            keepPalette = false;
            drawTextLine(data, lx, ly, 0);
        }

        textStart = -1;
        textEnd = -1;
        currentPalette = savedPalette;
    }

    /**
     * Writes the static maxLineWidth and textHeight. Only the textStart..textEnd range is measured
     * when those are set.
     */
    final void measureLines(String s) {
        // Measures the text, or only the textStart..textEnd range, with the same advances
        // drawTextLine uses: a space adds frame 0's width plus glyph 0's x offset, and code 1
        // skips its argument.
        maxLineWidth = 0;
        textHeight = 13;
        int width = 0;

        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : s.length();

        for (int pos = start; pos < end; pos++) {
            int ch;
            if ((ch = s.charAt(pos)) <= 255) {
                if (ch > ' ') {
                    ch = this.charIndex[ch] & 255;
                } else {
                    if (ch == ' ') {
                        width += (this.frameWidths[0] & 255) + this.glyphOffsetX[0];
                        continue;
                    }

                    if (ch == '\n') {
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }

                        width = 0;
                        textHeight += 13;
                        continue;
                    }

                    // Code 1 carries a palette argument, which takes no width.
                    if (ch == 1) {
                        pos++;
                        continue;
                    }

                    if (ch != 2) {
                        continue;
                    }

                    // Code 2 measures the following character as a raw glyph index, or as a wide
                    // character if above 255.
                    pos++;
                    ch = s.charAt(pos);
                }
            }

            if (ch > 255) {
                width += 13;
            } else {
                int glyphFrame = this.glyphIndex[ch] & 255;
                width += (this.frameWidths[glyphFrame] & 255) + this.glyphOffsetX[ch] + this.glyphOffsetX[0];
            }
        }

        if (width > maxLineWidth) {
            maxLineWidth = width;
        }

        // The spacing after the last glyph is removed: glyphs 5 and 6 wide with spacing 1 measure
        // 6 + 7 = 13, and 12 is stored.
        if (maxLineWidth > 0) {
            maxLineWidth -= this.glyphOffsetX[0];
        }
    }

    /**
     * Draws one run of text with its top-left at x, y, or at the point set by the anchor bits,
     * following newlines down in 13-pixel steps. On exit the saved palette is restored unless a
     * caller cleared keepPalette first.
     */
    private void drawTextLine(byte[] data, int x, int y, int anchor) {
        String string = null;

        try {
            string = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean keepPalette = this.keepPalette;
        this.keepPalette = true;
        // Glyph 0's y offset is taken off so glyph entries drawn with their own offsets land on
        // the requested y.
        y -= this.glyphOffsetY[0];

        if ((anchor & 43) != 0) {
            // measureLines fills the static maxLineWidth and textHeight that the alignment below
            // reads.
            measureLines(string);
            if ((anchor & 8) != 0) {
                x -= maxLineWidth;
            } else if ((anchor & 1) != 0) {
                x -= (maxLineWidth >> 1);
            }

            if ((anchor & 32) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= (textHeight >> 1);
            }
        }

        int currentX = x;
        int currentY = y;

        // Recording the palette here lets code 1 with 255 fall back to it and lets the exit
        // restore it.
        if (keepPalette) {
            savedPalette = currentPalette;
        }

        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : string.length();
        int pos = 0;
        int tagChar;

        for (pos = start; pos < end; pos++) {
            if ((tagChar = string.charAt(pos)) <= 255) {
                if (tagChar > ' ') {
                    tagChar = this.charIndex[tagChar] & 255;
                } else {
                    if (tagChar == ' ') {
                        currentX += (this.frameWidths[0] & 255) + this.glyphOffsetX[0];
                        continue;
                    }

                    if (tagChar == '\n') {
                        currentX = x;
                        currentY += 13;
                        continue;
                    }

                    // control code 1 selects a palette, 255 restores the saved one
                    if (tagChar == 1) {
                        int paletteId = string.charAt(++pos) & 255;
                        if (paletteId == 255) {
                            this.currentPalette = this.savedPalette;
                        } else if (paletteId < this.paletteCount) {
                            this.currentPalette = paletteId;
                        }
                        continue;
                    }

                    if (tagChar != 2) {
                        continue;
                    }

                    pos++;
                    tagChar = string.charAt(pos);
                }
            }

            // Characters above 255 are drawn by GameCanvas.wideCharFont in a colour picked from the
            // current palette. They advance 13 pixels.
            if (tagChar > 255) {
                // Palettes 8 and up leave the current Graphics colour as it is.
                switch (this.currentPalette) {
                case 0:
                    graphics.setColor(35583);
                    break;
                case 1:
                    graphics.setColor(16773632);
                    break;
                case 2:
                    graphics.setColor(35583);
                    break;
                case 3:
                    graphics.setColor(35583);
                    break;
                case 4:
                    graphics.setColor(16711680);
                    break;
                case 5:
                    graphics.setColor(35583);
                    break;
                case 6:
                    graphics.setColor(255);
                    break;
                case 7:
                    graphics.setColor(6423648);
                    break;
                default:
                    break;
                }

                GameCanvas.wideCharFont.drawChar(graphics, (char) tagChar, currentX, currentY - 2, 2, 4);
                currentX += 13;
            } else {
                int glyphFrame = this.glyphIndex[tagChar] & 255;
                // For the shared text renderer some palettes are swapped before a glyph is drawn:
                // 2 becomes 7, 3 and 10 become 4, 5 and 8 become 6, 9 becomes 4. The swap stays in
                // currentPalette for the rest of the run.
                if (this == GameCanvas.textRenderer) {
                    if (this.currentPalette == 2) {
                        this.currentPalette = 7;
                    } else if (this.currentPalette != 3 && this.currentPalette != 10) {
                        if (this.currentPalette != 5 && this.currentPalette != 8) {
                            if (this.currentPalette == 9) {
                                this.currentPalette = 4;
                            }
                        } else {
                            this.currentPalette = 6;
                        }
                    } else {
                        this.currentPalette = 4;
                    }
                }

                // Glyph tagChar is drawn as entry tagChar of subframe 0, and the pen moves by the
                // same advance measureLines uses.
                drawSubPart(0, tagChar, currentX, currentY, 0);
                currentX += (this.frameWidths[glyphFrame] & 255) + this.glyphOffsetX[tagChar] + this.glyphOffsetX[0];
            }
        }

        if (keepPalette) {
            this.currentPalette = this.savedPalette;
        }
    }

    /**
     * Records in breaks the line bounds of the text between start and end: breaks[0] is start - 1,
     * then each newline index, then end. Line i runs from breaks[i] + 1 to breaks[i + 1]. For
     * "ab\ncd" the bounds are {-1, 2, 5} and 2 is returned. A breaks array of n slots holds at
     * most n - 2 newlines.
     */
    private static int splitLines(byte[] data, int start, int end, int separator, int[] breaks) {
        String string = null;

        try {
            string = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int count = 0;

        breaks[0] = start - 1;

        for (int pos = start; pos < end; pos++) {
            if (string.charAt(pos) == 10) {
                ++count;
                breaks[count] = pos;
            }
        }

        ++count;
        breaks[count] = end;
        return count;
    }

    final void drawTextBlock(String string, int x, int y, int alignment) {
        try {
            byte[] data = string.getBytes("UTF-8");
            int length = string.length();
            int start = 0;
            int end = length;

            int[] breaks = new int[150];
            int totalLines = splitLines(data, start, end, '\n', breaks);

            int renderLines = totalLines;
            int lineH = 13;
            // Bottom and vertical-centre alignment lift the block by the height of all lines after
            // the first, or half of it.
            if ((alignment & 32) != 0) {
                y -= (renderLines - 1) * lineH;
            } else if ((alignment & 2) != 0) {
                y -= (renderLines - 1) * lineH >> 1;
            }

            for (int li = 0; li < renderLines; li++) {
                textStart = (breaks[li] + 1);
                textEnd = breaks[li + 1];
                drawTextLine(data, x, (y + (li * lineH)), alignment);
            }

            textStart = -1;
            textEnd = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values at or above paletteCount are ignored, leaving the current palette in place.
     */
    final void setPalette(int palette) {
        if (palette < this.paletteCount) {
            this.currentPalette = palette;
        }
    }

    /**
     * A frame's duration comes from partDuration, and both 0 and 1 advance the frame every tick.
     * At the end of the region, a negative loopFrame holds the last frame and returns -1 on each
     * later tick. Otherwise playback jumps to loopFrame.
     */
    public final int advanceAnimation(Graphics graphics, int x, int y) {
        // The current part is drawn before the counters move, so the value returned is the frame
        // the next call will draw. With a duration of 3, the frame advances on every third call.
        int duration = this.getFrameDuration(this.animSequence, this.animFrame);
        Sprite.graphics = graphics;
        drawPart(this.animSequence, this.animFrame, x, y, this.animTransform);
        ++this.animTick;
        if (this.animTick >= duration) {
            ++this.animFrame;
            this.animTick = 0;
        }

        int n = this.getRegionFrameCount(this.animSequence);
        if (this.animFrame >= n) {
            this.animTick = 0;
            if (this.loopFrame < 0) {
                --this.animFrame;
                return -1;
            }

            this.animFrame = this.loopFrame;
        }

        return this.animFrame;
    }

    /**
     * Puts sequence, frame, loop frame, transform and tick back to zero, so playback restarts at
     * part 0 of region 0 and loops back to part 0.
     */
    public final void resetAnimation(int sequence, int loop, int transform) {
        this.animSequence = 0;
        this.animFrame = (this.loopFrame = 0);
        this.animTransform = 0;
        this.animTick = 0;
    }

    /**
     * Releases any images held through the old arrays before the 100-slot arrays are replaced.
     */
    public static void initCache() {
        clearCache();
        activeSprites = new Sprite[100];
        cacheRow = new int[100];
        cacheCol = new int[100];
        cacheCount = 0;
    }

    /**
     * Nulls each recorded cached image in its sprite's imageCache, using the stored palette row
     * and frame column, so drawFrameClipped decodes those frames again on the next draw.
     */
    public static void clearCache() {
        if (activeSprites == null) {
            return;
        }
        for (int i = 0; i < 100; i++) {
            if (activeSprites[i] != null) {
                activeSprites[i].imageCache[cacheRow[i]][cacheCol[i]] = null;
                activeSprites[i] = null;
            }
        }
        cacheCount = 0;
        System.gc();
    }
}
