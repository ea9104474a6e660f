import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Job 12: the help legend (state 14), longer than its panel, scrolls with up/down within the
 * text, its scroll bar following; each entry is drawn; back returns.
 */
public class TextScreenJobTest {
  private GameScreen screen;

  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  private int field(String name) throws Exception {
    return Emulator.intField(screen, name);
  }

  /** Rows of the screen whose text column (right of the icons, left of the bar) is not blank. */
  private boolean[] inkRows() throws Exception {
    Image image = Image.createImage(240, 320);
    screen.paint(image.getGraphics());
    int[] rgb = new int[240 * 320];
    image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
    int background = rgb[100 * 240 + 2];
    boolean[] ink = new boolean[320];
    for (int y = 0; y < 320; y++) {
      for (int x = 20; x < 225; x++) {
        ink[y] |= rgb[y * 240 + x] != background;
      }
    }
    return ink;
  }

  /** Marks each legend entry whose first line lies inside the panel and shows ink there. */
  private void markDrawn(boolean[] drawn) throws Exception {
    boolean[] ink = inkRows();
    int lineHeight = ((TextFont[]) Emulator.get(screen, "fonts"))[0].getHeight();
    int bottom = 320 - field("footerHeight");
    for (int i = 0; i < drawn.length; i++) {
      int y = field("textScrollY") + i * lineHeight * 4;
      if (y >= field("panelTop") && y + lineHeight <= bottom) {
        for (int row = y; row < y + lineHeight; row++) {
          drawn[i] |= ink[row];
        }
      }
    }
  }

  @Test
  public void legendScrollsWithinItsTextDrawsEachEntryAndBackReturns() throws Exception {
    screen = Emulator.newGame(0);
    Emulator.openGameMenu(screen);
    Emulator.press(Emulator.DOWN, 2);
    Emulator.waitFor(() -> field("selectedRow") == 2, 5000);
    Emulator.press(Emulator.FIRE);
    Emulator.waitState(screen, 0x800000E, 5000);

    int top = field("panelTop");
    int step = ((ScrollingText) Emulator.get(screen, "scrollText")).getLineHeight() * 2;
    int end = field("panelBottom") - field("textNeededHeight");
    assertTrue("legend fits its panel", end < 0 && field("scrollMax") > 0);
    boolean[] drawn = new boolean[9];
    markDrawn(drawn);

    Emulator.press(Emulator.DOWN);
    Emulator.waitFor(() -> field("textScrollY") == top - step && field("scrollBarY") == top + field("scrollMax"), 5000);
    Emulator.press(Emulator.DOWN, (top - end) / step + 2);
    Emulator.waitFor(() -> field("textScrollY") == end, 5000);
    Thread.sleep(300);
    assertEquals(end, field("textScrollY"));
    assertEquals(field("panelBottom") - field("scrollBarHeight") + top, field("scrollBarY"));
    markDrawn(drawn);
    for (int i = 0; i < drawn.length; i++) {
      assertTrue("legend entry " + i + " not drawn", drawn[i]);
    }
    Emulator.press(Emulator.UP, (top - end) / step + 2);
    Emulator.waitFor(() -> field("textScrollY") == top, 5000);
    Thread.sleep(300);
    assertEquals(top, field("textScrollY"));
    assertEquals(top, field("scrollBarY"));

    // The in-game menu's legend row carries no return state: back opens the main menu.
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitState(screen, 10, 5000);
  }
}
