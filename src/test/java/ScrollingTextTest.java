/*
 * Lays text out with ScrollingText.setText at widths summed from the same font's charWidth, then
 * rebuilds each line from the layout's breaks and compares. One emulator and one font serve every
 * test, started and stopped once per class. Cases cover break points, cutting an unbreakable word,
 * a character wider than the line, explicit line breaks, empty text and a sweep of widths over a
 * long text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The wrapping rules of the text screens and popups (ScrollingText.setText). */
public class ScrollingTextTest {
  private static GameScreen screen;
  private static TextFont font;

  @BeforeClass
  public static void start() throws Exception {
    screen = Emulator.start();
    font = TextFont.fromSprites(null);
  }

  @AfterClass
  public static void stop() throws Exception {
    Emulator.stop();
  }

  /**
   * Sums charWidth over the string, so width("aaaa bb") lets exactly that prefix fit.
   */
  private static int width(String s) {
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      w += font.charWidth(s.charAt(i));
    }
    return w;
  }

  /** Lays the text out at the width and answers its lines. */
  private static String[] lines(String text, int width) throws Exception {
    ScrollingText layout = new ScrollingText(screen);
    // setText answers the line count; breaks holds two shorts per line, the start offset then the
    // length.
    String[] lines = new String[layout.setText(font, text, width)];
    short[] breaks = (short[]) Emulator.get(layout, "breaks");
    for (int i = 0; i < lines.length; i++) {
      lines[i] = text.substring(breaks[2 * i], breaks[2 * i] + breaks[2 * i + 1]);
    }
    return lines;
  }

  @Test
  public void wrapsAtTheLastSpaceAtOrHyphenThatFits() throws Exception {
    // "aaaa bbbb" is wider than the limit, so the line ends at the space, which belongs to neither
    // line.
    assertArrayEquals(new String[] {"aaaa", "bbbb"}, lines("aaaa bbbb", width("aaaa bb")));
    assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, lines("aaaa bbbb cccc", width("aaaa bbbb")));
    // The @ stays at the end of the first line, as the hyphen does below.
    assertArrayEquals(new String[] {"mail@", "host"}, lines("mail@host", width("mail@ho")));
    assertArrayEquals(new String[] {"ab 12-", "cde"}, lines("ab 12-cde", width("ab 12-c")));
    // A hyphen before a digit is no break point.
    assertArrayEquals(new String[] {"ab", "12-345"}, lines("ab 12-345", width("ab 12-3")));
    // Without a break point the word is cut where it overflows.
    assertArrayEquals(new String[] {"abcd", "efgh"}, lines("abcdefgh", width("abcd")));
  }

  @Test(timeout = 10000)
  public void aCharacterWiderThanTheLineTakesALineOfItsOwn() throws Exception {
    // One pixel under the width of "a" fits no character, yet each still gets a line; the timeout
    // fails a layout that never ends.
    assertArrayEquals(new String[] {"a", "a"}, lines("aa", width("a") - 1));
  }

  @Test
  public void lineBreaksEndLines() throws Exception {
    int wide = width("one two three four");
    // Two \n give an empty middle line, while \r\n counts as one break.
    assertArrayEquals(new String[] {"one", "", "two"}, lines("one\n\ntwo", wide));
    assertArrayEquals(new String[] {"one", "two"}, lines("one\r\ntwo", wide));
    // Empty text gives zero lines.
    assertArrayEquals(new String[0], lines("", wide));
  }

  @Test
  public void everyLineFitsTheWidth() throws Exception {
    String text = "Each day every worker takes up to three actions; at the end of the day the"
        + " event with the most votes happens, and the fires grow. Hold the goal number of cells"
        + " to win: well-known rules@home, 12-12-2012.";
    // Widths step by 7 from the width of "actions;" up to just below the whole text's width.
    for (int w = width("actions;"); w < width(text); w += 7) {
      StringBuilder joined = new StringBuilder();
      for (String line : lines(text, w)) {
        assertTrue(w + ": " + line, width(line) <= w);
        joined.append(line);
      }
      // Only the spaces at the breaks are dropped.
      assertTrue(w + ": " + joined, text.replace(" ", "").equals(joined.toString().replace(" ", "")));
    }
  }
}
