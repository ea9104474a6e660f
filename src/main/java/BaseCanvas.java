import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen the MIDlet holds: its life-cycle calls and the drawing helpers shared by the
 * sprites, the archive and the painters.
 */
public abstract class BaseCanvas extends Canvas {

  /**
   * Stops the screen; mode 3 ends the program.
   */
  public abstract void shutdown(int mode);

  public abstract void hideNotify();

  public abstract void showNotify();

  public static void appendNumber(StringBuffer sb, int value) {
    sb.append(value);
  }

  public static void copyRegion(Image image, int[] rgb, int offset, int scan, int x, int y, int width, int height) {
    image.getRGB(rgb, offset, scan, x, y, width, height);
  }

  public static void drawPixels(Graphics g, int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
    g.drawRGB(rgb, offset, scan, x, y, width, height, alpha);
  }

  /**
   * One char of the string gives one byte.
   */
  public static byte[] decodeBytes(String data) {
    byte[] bytes = new byte[data.length()];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) data.charAt(i);
    }
    return bytes;
  }
}
