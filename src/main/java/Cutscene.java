import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The splash animation of screen 2. GameCanvas creates the one instance while its class
 * initialises. paint draws it, moves the three sprites and advances state once per paint. When the
 * splash ends after 5000 ms the game loop drops data and soundRange and closes stream.
 *
 * Resources (an image or the player that cannot be loaded is left null):
 *   /splash.png       backdrop, 240x320 and opaque: paint redraws it over the top 82 and bottom 127
 *                     rows to hide the sprites outside the middle band
 *   /splashsheet.png  cell atlas, 269x54: the cells paint clips out are 46x47 at x 0, 38x46 at 47,
 *                     64x34 at 87, 61x28 at 157, 49x25 at (157, 29) and 51x45 at 218
 *   /splash.wav       the sound, started by paint when state is 1 and music is on
 */
final class Cutscene {
  /**
   * Starts at 0, so the first paint puts the picture up and the sound starts on the second, once
   * state is 1.
   */
  int state;
  Player player;
  Image backdrop;
  Image sheet;
  /*
   * Starting positions, used by states 0-12 (sprite1X up to state 16):
   * - X 20, 98, 176: state 13 sets sprite2X 98 and sprite3X 176 but keeps sprite1X until state 17,
   *   so sprite1X is the left column of that even 78 px pitch; all three start in those columns.
   * - Y 110: the three cells start level on the row the middle cell uses from state 13 on, inside
   *   the visible band (rows 82-192). States 11 and 12 then drop them by 80, 50 and 30 in all, so
   *   sprite1 sinks almost wholly behind the bottom mask and the others sag after it.
   */
  int sprite1X = 20;
  int sprite1Y = 110;
  int sprite2X = 98;
  int sprite2Y = 110;
  int sprite3X = 176;
  int sprite3Y = 110;
  /** The bytes of /splash.wav, which the player reads through stream. */
  byte[] data;
  /** Offset and length of the sound in data, which grows while reading and so is usually longer. */
  int[] soundRange;
  /** Feeds the sound to the player and stays open until the splash ends; never null. */
  InputStream stream;

  Cutscene() {
    try {
      backdrop = Image.createImage("/splash.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      sheet = Image.createImage("/splashsheet.png");
    } catch (Exception e) {
      e.printStackTrace();
    }

    // available() need not give the whole size of a jar entry, so read until the end.
    data = new byte[1024];
    int length = 0;
    InputStream in = getClass().getResourceAsStream("/splash.wav");
    if (in != null) {
      try {
        int count;
        while ((count = in.read(data, length, data.length - length)) > 0) {
          length += count;
          if (length == data.length) {
            byte[] bigger = new byte[length * 2];
            System.arraycopy(data, 0, bigger, 0, length);
            data = bigger;
          }
        }
        in.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    soundRange = new int[] {0, length};
    stream = new ByteArrayInputStream(data, soundRange[0], soundRange[1]);

    if (length > 0) {
      try {
        player = Manager.createPlayer(stream, "audio/x-wav");
        player.realize();
        player.prefetch();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
