/*
 * Paints filled rectangles through the Nokia DirectGraphics extension: a translucent fill in the
 * current colour, and a two-colour linear gradient. The gradient is computed once for a strip up
 * to four pixels thick along its full length, in the device's native pixel format with ordered
 * dithering for the bits that format drops. That strip is then blitted repeatedly under a
 * temporary clip until the rectangle is covered. The pixel buffers and the threshold table are
 * static, so every instance and call shares and reuses them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class GradientPainter implements TilePainter
{
    public void fillTranslucent(Graphics g, int x, int y, int width, int height, int alpha)
    {
        // Only the alpha byte changes: the current RGB is kept, the rectangle is filled with the
        // given alpha (0 to 255), and the previous alpha is then restored with the same RGB.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int oldAlpha = dg.getAlphaComponent();
        int rgbColor = g.getColor() & 0xffffff;
        dg.setARGBColor(alpha << 24 | rgbColor);
        g.fillRect(x, y, width, height);
        dg.setARGBColor(oldAlpha << 24 | rgbColor);
    }

    public void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, boolean horizontal)
    {
        if(width == 0 || height == 0) return;
        if(GradientPainter.dither == null)
            dither = BaseCanvas.decodeBytes("\0\200\40\240\10\210\50\250\300\100\340\140\310\110\350\150\60\260\20\220\70\270\30\230\360\160\320\120\370\170\330\130\14\214\54\254\4\204\44\244\314\114\354\154\304\104\344\144\74\274\34\234\64\264\24\224\374\174\334\134\364\164\324\124");
        int a, b;
        if(horizontal)
        {
            a = width;
            b = height;
        }
        else
        {
            a = height;
            b = width;
        }
        // a is the length along the gradient and b the thickness across it; the strip is at most
        // four pixels thick, so a 100x30 horizontal gradient fills a buffer of 100 * 4 = 400
        // pixels.
        int band = Math.min(4, b);
        int pixels = a * band;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int format = dg.getNativePixelFormat();
        int shiftLeft = 4;
        int shiftRight = 0;
        int mask = 0xf0;
        int mask2 = 0xf0;
        int mask3 = 4;
        int cr;
        int cb;
        int cg;
        // Formats 888 and 8888 use the int ARGB buffer at 8 bits per channel; 1555, 555 and 565
        // use 5-bit red and blue, with 6-bit green for 565; any other format is drawn as 444.
        if(format == 888 || format == 8888)
        {
            if(argbBuffer == null || argbBuffer.length < pixels)
                argbBuffer = new int[pixels];
            cr = 8;
            cg = 8;
            cb = 8;
        }
        else
        {
            if(rgbBuffer16 == null || rgbBuffer16.length < pixels)
                rgbBuffer16 = new short[pixels];
            if(format != 1555 && format != 565 && format != 555)
            {
                cr = cg = cb = 4;
                format = 444;
            } else
            {
                cr = cb = 5;
                cg = 5;
                mask = 0xf8;
                mask3 = 3;
                if(format == 1555 || format == 555)
                {
                    shiftLeft = 7;
                    shiftRight = 2;
                    mask2 = mask;
                } else
                {
                    cg = 6;
                    shiftLeft = 8;
                    shiftRight = 3;
                    mask2 = 0xfc;
                }
            }
        }
        // For 565 red and blue this gives negB 3, addB 8, andB 7 and maskB 248, and for green negG
        // 2, addG 4, andG 3 and maskG 252; with 8 bits andB is 0, so the int path never dithers.
        int negB = 8 - cb;
        int addB = 1 << negB;
        int andB = addB - 1;
        int maskB = 255 & ~andB;
        int negG = 8 - cg;
        int addG = 1 << negG;
        int andG = addG - 1;
        int maskG = 255 & ~andG;
        int r = fromColor >> 16 & maskB;
        int g0 = fromColor >> 8 & maskG;
        int b0 = fromColor & maskB;
        int dr = (toColor >> 16 & maskB) - r;
        int dg0 = (toColor >> 8 & maskG) - g0;
        int db = (toColor & maskB) - b0;
        int idx = 0;
        // Step inside a band and step to the next gradient position
        int endS = horizontal ? a : 1;
        int inc = horizontal ? 1 : band;
        for(int j = 0; j < a; j++)
        {
            // Dividing by a - 1 makes j = 0 give fromColor and j = a - 1 give toColor exactly; the
            // max keeps a one-pixel gradient from dividing by zero.
            int d = Math.max(1, a - 1);
            int rj = r + dr * j / d;
            int gj = g0 + dg0 * j / d;
            int bj = b0 + db * j / d;
            // Each channel splits into the part the format keeps (rt) and the dropped low bits,
            // which are scaled up to 0..255 (rf) and compared with the threshold. For 565, red 100
            // keeps 96 with remainder 4 and rf 128, so a pixel becomes 104 where the threshold is
            // below 128 and 96 elsewhere.
            int rb = rj & andB;
            int gb = gj & andG;
            int bb = bj & andB;
            int rt = rj - rb;
            int gt = gj - gb;
            int bt = bj - bb;
            int rf = rb << 8 - negB;
            int gf = gb << 8 - negG;
            int bf = bb << 8 - negB;
            for(int i = 0; i < band; i++)
            {
                // Ordered dithering of the bits lost by the pixel format
                int threshold = horizontal ? (j & 7) + (i << 3) : i + ((j & 7) << 3);
                int dv = dither[threshold] & 0xff;
                int drr = rf > dv ? addB : 0;
                int dgg = gf > dv ? addG : 0;
                int dbb = bf > dv ? addB : 0;
                if(cr == 8)
                {
                    int rc = rt + drr;
                    int gc = gt + dgg;
                    int bc = bt + dbb;
                    if(rc > 255)
                        rc = 255;
                    if(gc > 255)
                        gc = 255;
                    if(bc > 255)
                        bc = 255;
                    argbBuffer[idx] = 0xff000000 | rc << 16 | gc << 8 | bc;
                } else
                {
                    int rc = rt + drr;
                    int gc = gt + dgg;
                    int bc = bt + dbb;
                    if(rc > maskB)
                        rc = maskB;
                    if(gc > maskG)
                        gc = maskG;
                    if(bc > maskB)
                        bc = maskB;
                    // Packs 565 as 5-6-5 bits and 555 or 1555 as 5-5-5, with bit 15 set for 1555;
                    // 444 puts red in bits 8 to 11, green in 4 to 7 and blue in 0 to 3.
                    rgbBuffer16[idx] = (short)((rc & mask) << shiftLeft | (gc & mask2) << shiftRight | (bc & mask) >> mask3);
                    if(format == 1555)
                        rgbBuffer16[idx] |= (short)0x8000;
                }
                idx += endS;
            }
            // Horizontal strips are stored row by row with stride a and vertical ones with stride
            // band, so after each band idx is rewound to the next position along the gradient.
            idx = idx - endS * band + inc;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The strip is redrawn every band pixels across b, and the last copy may overrun the
        // rectangle; the intersected clip cuts that part off before the old clip is restored. For
        // example, a height of 10 with band 4 draws at offsets 0, 4 and 8.
        g.clipRect(x, y, width, height);
        int endR = horizontal ? width : band;
        int stepR = horizontal ? band : height;
        int xr = x;
        int yr = y;
        for(int rem = b; rem > 0;)
        {
            if(cr == 8)
                dg.drawPixels(argbBuffer, false, 0, endR, xr, yr, endR, stepR, 0, format);
            else
                dg.drawPixels(rgbBuffer16, false, 0, endR, xr, yr, endR, stepR, 0, format);
            rem -= band;
            if(horizontal)
                yr += band;
            else
                xr += band;
        }
        g.setClip(cx, cy, cw, ch);
    }

    public GradientPainter()
    {
    }

    private static int argbBuffer[];
    private static short rgbBuffer16[];
    private static byte dither[] = null;
}
