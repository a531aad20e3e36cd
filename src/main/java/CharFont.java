import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font for the characters above 255, which Sprite's own glyph tables do not cover. The data
 * comes whole from the resource /FL12 (big-endian throughout):
 *
 *   u16 count                      number of glyphs, sorted by ascending char code
 *   per glyph: u16 code, u8 width, u8 height,
 *              height rows of (width + 7) / 8 bytes, 1 bit per pixel, most significant bit leftmost
 *
 * A set bit is drawn in the Graphics' current colour, a clear bit is left untouched. Sprite advances
 * 13 px after each such character, so glyphs should be at most 13 px wide. Data shorter than 2
 * bytes loads nothing.
 */
final class CharFont {
  private byte[] data;
  private char[] codes;
  private int[] offsets;

  CharFont() {
  }

  /** Indexes the glyphs of /FL12. The tables are kept only if the whole file parsed. */
  void loadData(byte[] data) {
    if (data.length < 2) {
      return;
    }
    int count = ((data[0] & 255) << 8) | (data[1] & 255);
    char[] glyphCodes = new char[count];
    int[] glyphOffsets = new int[count];
    int pos = 2;
    for (int i = 0; i < count; i++) {
      glyphCodes[i] = (char) (((data[pos] & 255) << 8) | (data[pos + 1] & 255));
      glyphOffsets[i] = pos + 2;
      int width = data[pos + 2] & 255;
      int height = data[pos + 3] & 255;
      pos += 4 + height * ((width + 7) / 8);
    }
    if (pos > data.length) {
      throw new IllegalArgumentException("FL12 truncated");
    }
    this.data = data;
    this.codes = glyphCodes;
    this.offsets = glyphOffsets;
  }

  /**
   * Draws c with its top-left corner at (x, y). Unknown characters, and any character while no data
   * is loaded, draw nothing.
   */
  void drawChar(Graphics g, char c, int x, int y, int a, int b) {
    // a and b: the only caller passes the constants 2 and 4; the code shows no meaning for them.
    if (codes == null) {
      return;
    }
    int low = 0;
    int high = codes.length - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      if (codes[mid] < c) {
        low = mid + 1;
      } else if (codes[mid] > c) {
        high = mid - 1;
      } else {
        drawGlyph(g, offsets[mid], x, y);
        return;
      }
    }
  }

  // Each horizontal run of set bits in a row becomes one fillRect.
  private void drawGlyph(Graphics g, int pos, int x, int y) {
    int width = data[pos] & 255;
    int height = data[pos + 1] & 255;
    int rowBytes = (width + 7) / 8;
    pos += 2;
    for (int row = 0; row < height; row++, pos += rowBytes) {
      int runStart = -1;
      for (int col = 0; col <= width; col++) {
        boolean set = col < width && (data[pos + (col >> 3)] & (0x80 >> (col & 7))) != 0;
        if (set && runStart < 0) {
          runStart = col;
        } else if (!set && runStart >= 0) {
          g.fillRect(x + runStart, y + row, col - runStart, 1);
          runStart = -1;
        }
      }
    }
  }
}
