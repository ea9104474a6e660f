import javax.microedition.lcdui.Graphics;

/**
 * Text drawing utility with line wraps
 * 
 */

public class ScrollingText {

  public ScrollingText(BaseCanvas screen) {
    this.screen = screen;
    reset();
  }

  /**
   * Draw the laid out lines that fall inside the clip area.
   * 
   * @param g
   * @param x 
   * @param y
   * @param anchor
   */
  public void draw(Graphics g, int x, int y, int anchor) {
    // x is the left edge of the layout box; it is moved to the center or the right edge to match
    // the anchor.
    if (text != null) {
      if (font.hasGlyphs() && alpha != 0xFF)
        setAlphaAll(font.getGlyphs(), alpha);
      if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
        x += width >> 1;
      else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
        x += width;
      int clipY = g.getClipY(), clipHeight = g.getClipHeight();
      int yStep = 0;
      int breakIndex;
      int lineHeight = getLineHeight();
      int clipBottom = clipY + clipHeight;
      
      // Lines fully above the clip are skipped arithmetically. E.g. 25 pixels above with an
      // advance of 10 skips 2 lines: y moves 20 and breakIndex becomes 4, since breaks holds start and
      // length pairs.
      if (y < clipY) {
        int skipLines = (clipY - y) / lineHeight;
        y += skipLines*lineHeight;
        breakIndex = skipLines << 1;
      } else {
        breakIndex = 0;
      }
      
      int breakEnd = breaks.length;
      // Stops once y passes the clip bottom. Empty lines still take vertical space.
      for (; (breakIndex < breakEnd) && (y<=clipBottom); breakIndex += 2, y += yStep) {
        yStep = lineHeight;
        int start = breaks[breakIndex];
        int len = breaks[breakIndex+1];
        if (len > 0)
          font.drawSubstring(g, text, start, len, x, y, anchor);
      }
    }
  }

  /**
   * Lay out text into lines
   * 
   * @param fnt font
   * @param text text to lay out
   * @param screenWidth maximum text drawing width in pixels
   * @return  count of text lines
   */
  public int setText(TextFont fnt, String text, int screenWidth) {
    // Runs twice with identical results: the first pass only counts, then ranges is sized to
    // exactly two shorts per line and filled by the second pass. Empty text gives zero lines.
    // Offsets are kept as shorts, so positions must stay below 32768.
    this.text = text;
    this.width = screenWidth;
    int length = text.length();
    this.font = fnt;
    fontHeight = font.getHeight(); 
    short[] ranges = null;    // start, length pairs
    // first pass counts lines, second pass fills ranges
    for (int pass = 0; pass < 2; pass++) {
      int lines = 0;
      int end;
      boolean skipSeparator;
      int separatorLength;
      for (int start = 0; start < length; start = end + (skipSeparator ? separatorLength : 0)) {
        int currentWidth = 0;
        end = start;
        skipSeparator = false;
        separatorLength = 1;
        for (; (currentWidth <= screenWidth) && (end < length); end++) {
          char cc = text.charAt(end);
          // skip space at begin of line
          if ((start == end ) && (cc == 0x20)) {
            // Only one leading space per line is dropped; a second one is measured like any other
            // character.
            start++;
            end++;
            if (end >= length)
              break;
            cc = text.charAt(end);
          }
          if ( (cc == 0xa) || (cc == 0xd)) {
            skipSeparator = true;
            separatorLength = 1;
            if ( (cc == 0xd) && ( (end + 1) < length)
                && (text.charAt(end + 1) == 0xa)) {
              // CR LF ends the line as one two-character break.
              separatorLength = 2;
            }
            break;
          }
          currentWidth += font.charWidth(cc);
          // The overflowing character is left out and starts the next line, unless it is the
          // line's first.
          if (currentWidth > screenWidth && end > start) {
            break;
          }
        }
        // Wraps at the latest wrap character after start, but a hyphen followed by a digit is not
        // used. Without one, the line breaks at the overflow point.
        if (!skipSeparator && (end < length)) {
          int wrapAt = -1;
          for (int i = 0; i < wrapChars.length; i++) {
            char wc = wrapChars[i];
            int lastBreak = StringUtils
                .lastIndexOf(text, wc, start+1, end);
            if (wrapAt < lastBreak
                && ( (wc != '-') || (lastBreak + 1 >= length) || 
                    !Character.isDigit(text.charAt(lastBreak + 1)) )) { 
              // pass '32-Mint' and 'sparkle-zone' but not '12-12-2'
              wrapAt = lastBreak;
            }
          }
          if ((wrapAt != -1) && (wrapAt > start) && (wrapAt < end)) {
            // A hyphen or @ stays at the end of the line, while a space break is consumed.
            if (text.charAt(wrapAt) != ' ') {
              end = wrapAt+1;
              skipSeparator = false;
            } else {
              // skip space at eol
              skipSeparator = true;
              separatorLength = 1;
              end = wrapAt;
            }
          }
        }
        if (ranges != null) {
          ranges[lines] = (short) start;
          ranges[lines + 1] = (short) (end - start);
        }
        lines += 2;
      }
      if (ranges == null) {
        ranges = new short[lines];
      }
    }
    breaks = ranges;
    return getLineCount();
  }

  /**
   * Extra space between lines in pixels.
   */
  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  public int getLineCount() {
    return breaks.length >> 1;
  }

  public int getLineHeight() {
    return fontHeight + spacing;
  }

  /**
   * Reset object state.
   */
  public void reset() {
    this.text = null;
    this.spacing = 0;
    this.fontHeight = 0;
    this.width = 0;
    this.font = null;
    breaks = new short[0];
    wrapChars = markers;
  }

  public String getText() {
    return text;
  }

  private final static char[] markers = new char[]{' ', '@', '-'};
  private String text;
  private short[] breaks;
  private int spacing;
  private int width;
  private char[] wrapChars;
  private int fontHeight;
  private TextFont font;
  private int alpha = 0xFF;
  private BaseCanvas screen;

  /**
   * Each glyph frame gets the alpha through setAlpha after copyAll.
   */
  private static void setAlphaAll(SpriteFrame [] arr, int alpha) {
    SpriteFrame.copyAll(arr);
    for (int i = 0; i < arr.length; i++)
      arr[i].setAlpha(alpha);
  }
  
}
