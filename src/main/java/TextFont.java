/*
 * Measures and draws text with a set of sprite glyphs or, when none is set, with the system Font
 * in a fixed colour. The glyph array doubles as a header: the duration values of entries 0, 1, 2,
 * 3 and 6 hold the line height, the baseline, the advance for characters without a glyph, an
 * encoding marker and a flags value. Each glyph keeps its character code in sheetX, sorted
 * ascending for lookup, its advance in frameIndex and its box in originX, originY, width and
 * height. The String overloads copy into a static char buffer and then call the char-array
 * methods.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextFont
{

    public TextFont()
    {
        // Font.getFont(0, 0, 0) is the system face in plain style at medium size.
        fallbackFont = Font.getFont(0, 0, 0);
        extraSpacing = 1;
        // The system font has no colours of its own: it draws in light yellow.
        useColor = true;
        color = 0xffffe0;
    }

    public static TextFont fromSprites(SpriteFrame font[])
    {
        TextFont f = new TextFont();
        f.setGlyphs(font);
        return f;
    }

    public boolean hasGlyphs()
    {
        return glyphs != null;
    }

    public SpriteFrame[] getGlyphs()
    {
        return glyphs;
    }

    public void setGlyphs(SpriteFrame sfs[])
    {
        glyphs = sfs;
        // A value of 255 marks glyph data whose character codes are still delta-encoded
        if(glyphs != null && sfs[3].duration == 255)
        {
            // Decoding changes the frames in place, so the marker is cleared first, which stops a
            // second setGlyphs on the same array from decoding again. Each glyph's originX and
            // originY bytes form a 16-bit delta that is added to a running code stored in sheetX,
            // and the old sheetX and sheetY move into originX and originY; deltas 65, 1, 1 give
            // codes 65, 66, 67.
            sfs[3].duration = 0;
            short dist = 0;
            for(int i = 0; i < sfs.length; i++)
            {
                SpriteFrame sf = sfs[i];
                int s = (sf.originX << 8) + (sf.originY & 0xff);
                dist += s;
                sf.originX = sf.sheetX;
                sf.originY = sf.sheetY;
                sf.sheetX = dist;
            }
        }
    }

    public SpriteFrame getGlyph(char ch)
    {
        SpriteFrame glyph = null;
        if(glyphs != null)
        {
            // A glyphMap entry takes precedence; otherwise a binary search over sheetX finds the
            // glyph, which needs the array sorted by character code, and null means no glyph.
            if(glyphMap != null)
                glyph = (SpriteFrame)glyphMap.get(ch);

            if(glyph == null)
            {
                int i = 0;
                for(int l = glyphs.length - 1; i <= l;)
                {
                    int m = i + l >> 1;
                    char glyphChar = (char)glyphs[m].sheetX;
                    if(glyphChar < ch)
                        i = m + 1;
                    else
                    if(glyphChar > ch)
                        l = m - 1;
                    else
                        return glyphs[m];

                }

            }
        }
        return glyph;
    }

    public int getBaselinePosition()
    {
        int baseline = 0;
        if(glyphs != null)
            baseline = glyphs[1].duration;
        else
        if(fallbackFont != null)
            baseline = fallbackFont.getBaselinePosition();
        return baseline;
    }

    public boolean hasFlag()
    {
        return getFlags() != 0;
    }

    private int getFlags()
    {
        int flags = 0;
        if(glyphs != null)
            flags = glyphs[6].duration;
        return flags;
    }

    public int getHeight()
    {
        int height = 0;
        if(glyphs != null)
            height = glyphs[0].duration;
        else
        if(fallbackFont != null)
            height = fallbackFont.getHeight();
        return height;
    }

    public int charWidth(char ch)
    {
        ensureCharBuffer(1);
        charBuffer[0] = ch;
        return widthOfChars(charBuffer, 0, 1);
    }

    public int stringWidth(String str)
    {
        return widthOfSubstring(str, 0, str.length());
    }

    public int widthOfSubstring(String str, int offset, int len)
    {
        copyToBuffer(str, offset, len);
        return widthOfChars(charBuffer, 0, len);
    }

    public int widthOfChars(char str[], int offset, int len)
    {
        int width = 0;
        if(glyphs != null)
        {
            int end = len + offset;
            while(offset < end)
            {
                SpriteFrame glyph = getGlyph(str[offset]);
                // A character without a glyph advances by the default width in glyphs[2].
                width += glyph != null ? glyph.frameIndex : glyphs[2].duration;
                offset++;
            }
        }
        else
        if(len != 0 && fallbackFont != null)
            width = fallbackFont.charsWidth(str, offset, len);
        return width;
    }

    private int getLeftBearing(char str[], int offset)
    {
        int bearing = 0;
        if(glyphs != null && offset < str.length)
        {
            SpriteFrame glyph = getGlyph(str[offset]);
            if(glyph != null)
                bearing = glyph.originX;
        }
        return bearing;
    }

    /**
     * Returns the right edge of the last glyph found rather than the sum of advances, plus the
     * size of a negative leading. Two glyphs that each advance 6, the second at originX 1 and 4
     * wide, measure 6 + 1 + 4 = 11 against an advance total of 12.
     */
    private int kernedWidth(char str[], int offset, int len, int leading)
    {
        if(glyphs != null)
        {
            int width = 0;
            int shift = 0;
            int to = len + offset;
            for(int i = offset; i < to; i++)
            {
                SpriteFrame glyph = getGlyph(str[i]);
                if(glyph != null)
                {
                    width = shift + (glyph.originX + glyph.width);
                    shift += glyph.frameIndex;
                } else
                {
                    shift += glyphs[2].duration;
                }
            }

            if(leading < 0) width -= leading;
            return width;
        } else
        {
            return widthOfChars(str, offset, len);
        }
    }

    public int stringHeight(String str)
    {
        return heightOfSubstring(str, 0, str.length());
    }

    public int heightOfSubstring(String str, int offset, int len)
    {
        copyToBuffer(str, offset, len);
        return heightOfChars(charBuffer, 0, len);
    }

    public int heightOfChars(char str[], int offset, int len)
    {
        int minTop = 0;
        // needsMinY is a one-shot request: the topmost originY is measured once and subtracted,
        // and the flag is cleared, so later calls measure from 0.
        if(needsMinY)
        {
            needsMinY = false;
            minTop = minTop(str, offset, len);
        }
        int maxBottom = maxBottom(str, offset, len, minTop);
        return maxBottom;
    }

    private int minTop(char str[], int offset, int len)
    {
        int minTop = 0;
        if(glyphs != null)
        {
            minTop = Integer.MAX_VALUE;
            int to = len + offset;
            for(int i = offset; i < to; i++)
            {
                SpriteFrame glyph = getGlyph(str[i]);
                if(glyph != null && minTop > glyph.originY)
                    minTop = glyph.originY;
            }

            // When no character has a glyph, minTop falls back to 0 rather than the sentinel.
            if(minTop == Integer.MAX_VALUE)
                minTop = 0;
        }
        return minTop;
    }

    private int maxBottom(char str[], int offset, int len, int minY)
    {
        int maxBottom = 0;
        if(glyphs != null)
        {
            int to = len + offset;
            for(int i = offset; i < to; i++)
            {
                SpriteFrame glyph = getGlyph(str[i]);
                if(glyph != null)
                {
                    int bottom = glyph.originY + glyph.height;
                    if(maxBottom < bottom)
                        maxBottom = bottom;
                }
            }

            // The height is the lowest glyph bottom (originY + height) measured from minY; the
            // system font reports its full height instead.
            maxBottom -= minY;
        } else
        if(fallbackFont != null)
            maxBottom = fallbackFont.getHeight();
        return maxBottom;
    }

    public void drawSubstring(Graphics g, String str, int offset, int len, int x, int y, int anchor)
    {
        copyToBuffer(str, offset, len);
        drawChars(g, charBuffer, 0, len, x, y, anchor);
    }

    public void drawString(Graphics g, String str, int x, int y, int anchor)
    {
        int len = str.length();
        copyToBuffer(str, 0, len);
        drawChars(g, charBuffer, 0, len, x, y, anchor);
    }

    public void drawChars(Graphics g, char str[], int offset, int len, int x, int y, int anchor)
    {
        // Anchor bits follow Graphics: BASELINE (0x40) and BOTTOM (0x20) move y up to the top
        // edge, and HCENTER (1) or RIGHT (8) moves x left by width >> 1 or width >> 0, so a
        // centred width of 40 moves x by 20.
        if((anchor & 0x40) != 0)
            y -= getBaselinePosition();
        else
        if((anchor & 0x20) != 0)
            y -= getHeight();
        if((anchor & 9) != 0)
        {
            int leadingSpaceWidth = getLeftBearing(str, offset);
            // The advance sum is used when the flags value is nonzero, and the kerned width from
            // the first glyph's left bearing otherwise.
            int width = hasFlag() ? widthOfChars(str, offset, len) : kernedWidth(str, offset, len, leadingSpaceWidth);
            x -= width >> (anchor & 1);
        }
        if(glyphs != null)
        {
            int end = len + offset;
            while(offset < end)
            {
                SpriteFrame glyph = getGlyph(str[offset]);
                if(glyph != null)
                {
                    // Each glyph is drawn at the pen position, and the pen then moves by its
                    // advance.
                    glyph.draw(g, x, y, 0);
                    x += glyph.frameIndex;
                } else
                {
                    x += glyphs[2].duration;
                }
                offset++;
            }
        } else
        if(len != 0 && fallbackFont != null)
        {
            // After the anchor adjustment, x and y are the top-left corner, so the system font
            // draws with TOP | LEFT (20); the font and colour are switched only when they differ,
            // and the colour is restored afterwards.
            if(g.getFont() != fallbackFont)
                g.setFont(fallbackFont);
            int oldColor = 0;
            if(useColor)
            {
                oldColor = g.getColor() & 0xffffff;
                if(oldColor != color)
                    g.setColor(color);
            }
            g.drawChars(str, offset, len, x, y, 20);
            if(useColor && oldColor != color)
                g.setColor(oldColor);
        }
    }

    private void ensureCharBuffer(int length)
    {
        // The buffer only grows and is shared by every instance, so it holds only the most recent
        // copy.
        if(charBuffer == null || charBuffer.length < length)
            charBuffer = new char[length];
    }

    private void copyToBuffer(String str, int offset, int len)
    {
        ensureCharBuffer(len);
        // String.getChars throws if offset and len reach outside the string.
        str.getChars(offset, offset + len, charBuffer, 0);
    }

    private Font fallbackFont;
    private int extraSpacing;
    private boolean useColor;
    private int color;
    private boolean needsMinY;
    /**
     * Header entries and glyphs share one array; null selects the system font.
     */
    private SpriteFrame glyphs[];
    private IntHashMap glyphMap;
    private static char charBuffer[] = null;
}
