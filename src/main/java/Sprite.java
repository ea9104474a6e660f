/*
 * Holds one rectangular frame cut from a shared image, filled from a ten-short record, and draws
 * it with optional mirroring by moving its offset so the region flips about the draw point. The
 * static helpers mirror a pixel array in place, in int and byte forms, by reversing rows, columns,
 * or the whole array when both flip bits are set. loadImages gives every sprite in a set the same
 * image, and replaceWithCopies swaps each entry for a SpriteCopy unless the first one reports
 * blank.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Drawable
{
    static final short[] FLIP_BITS = new short[]{0, 16384, 8192, 24576};
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short anchorX;
    public short anchorY;
    public short frameFlags;
    public short frameIndex;
    public byte mirror;
    short srcX;
    short srcY;
    Image image;
    private static int seed = 55524;

    Sprite()
    {
    }

    /**
     * Copies the frame layout and mirror flag only; srcX, srcY and image stay as the target
     * already has them.
     */
    void copyTo(Sprite sprite)
    {
        sprite.offsetX = offsetX;
        sprite.offsetY = offsetY;
        sprite.width = width;
        sprite.height = height;
        sprite.anchorX = anchorX;
        sprite.anchorY = anchorY;
        sprite.frameFlags = frameFlags;
        sprite.frameIndex = frameIndex;
        sprite.mirror = mirror;
    }

    /**
     * Bit 2 mirrors across x = 0: offsetX -3 and width 10 give -7, so the span -3..7 becomes
     * -7..3.
     */
    public int getFlippedX(int flipFlags)
    {
        return (flipFlags & 2) == 0 ? offsetX : -(offsetX + width);
    }

    /**
     * Bit 1 does the same vertically with offsetY and height.
     */
    public int getFlippedY(int flipFlags)
    {
        return (flipFlags & 1) == 0 ? offsetY : -(offsetY + height);
    }

    /**
     * Flags 3 means both mirrors, which is a 180° turn, done as one reversal of the whole array;
     * the array must hold exactly the region for that to match.
     */
    static void flipRegion(int[] pixels, int regionWidth, int regionHeight, int flipFlags)
    {
        if (flipFlags == 3)
        {
            reverseInts(pixels, regionWidth, regionHeight);
            return;
        }

        if ((flipFlags & 2) != 0)
        {
            flipHorizontal(pixels, regionWidth, regionHeight);
        }

        if ((flipFlags & 1) != 0)
        {
            flipVertical(pixels, regionWidth, regionHeight);
        }
    }

    static void reverseInts(int[] pixels, int regionWidth, int regionHeight)
    {
        int i = 0;
        int j = pixels.length - 1;
        while (i < j)
        {
            int tmp = pixels[i];
            pixels[i] = pixels[j];
            pixels[j] = tmp;
            i++;
            j--;
        }
    }

    /**
     * Swaps pixels across the middle of each row; width 5 swaps 0 with 4 and 1 with 3, leaving the
     * centre pixel.
     */
    static void flipHorizontal(int[] pixels, int regionWidth, int regionHeight)
    {
        int rowStart = 0;
        int y = 0;
        while (y < regionHeight)
        {
            int left = rowStart;
            int right = rowStart + regionWidth - 1;
            int half = regionWidth >>> 1;
            int x = 0;
            while (x < half)
            {
                int tmp = pixels[left];
                pixels[left] = pixels[right];
                pixels[right] = tmp;
                left++;
                right--;
                x++;
            }
            rowStart += regionWidth;
            y++;
        }
    }

    static void flipVertical(int[] pixels, int regionWidth, int regionHeight)
    {
        int x = 0;
        while (x < regionWidth)
        {
            int top = x;
            // Starts at the same column in the last row; width 4, height 3 swaps index 0 with 8,
            // and the middle row stays.
            int bottom = top + regionWidth * (regionHeight - 1);
            int half = regionHeight >>> 1;
            int y = 0;
            while (y < half)
            {
                int tmp = pixels[top];
                pixels[top] = pixels[bottom];
                pixels[bottom] = tmp;
                top += regionWidth;
                bottom -= regionWidth;
                y++;
            }
            x++;
        }
    }

    /**
     * Byte form of the int flip above, with the same flag rules.
     */
    static void flipRegion(byte[] pixels, int regionWidth, int regionHeight, int flipFlags)
    {
        if (flipFlags == 3)
        {
            reverseBytes(pixels, regionWidth, regionHeight);
            return;
        }

        if ((flipFlags & 2) != 0)
        {
            flipHorizontal(pixels, regionWidth, regionHeight);
        }

        if ((flipFlags & 1) != 0)
        {
            flipVertical(pixels, regionWidth, regionHeight);
        }
    }

    static void reverseBytes(byte[] pixels, int regionWidth, int regionHeight)
    {
        int i = 0;
        int j = pixels.length - 1;
        while (i < j)
        {
            byte tmp = pixels[i];
            pixels[i] = pixels[j];
            pixels[j] = tmp;
            i++;
            j--;
        }
    }

    static void flipHorizontal(byte[] pixels, int regionWidth, int regionHeight)
    {
        int rowStart = 0;
        int y = 0;
        while (y < regionHeight)
        {
            int left = rowStart;
            int right = rowStart + regionWidth - 1;
            int half = regionWidth >>> 1;
            int x = 0;
            while (x < half)
            {
                byte tmp = pixels[left];
                pixels[left] = pixels[right];
                pixels[right] = tmp;
                left++;
                right--;
                x++;
            }
            rowStart += regionWidth;
            y++;
        }
    }

    static void flipVertical(byte[] pixels, int regionWidth, int regionHeight)
    {
        int x = 0;
        while (x < regionWidth)
        {
            int top = x;
            int bottom = top + regionWidth * (regionHeight - 1);
            int half = regionHeight >>> 1;
            int y = 0;
            while (y < half)
            {
                byte tmp = pixels[top];
                pixels[top] = pixels[bottom];
                pixels[bottom] = tmp;
                top += regionWidth;
                bottom -= regionWidth;
                y++;
            }
            x++;
        }
    }

    public void draw(Graphics graphics, int drawX, int drawY, int drawFlags)
    {
        // Same offset adjustment as getFlippedX and getFlippedY, so the mirrored region lands on
        // the other side of the draw point.
        drawX += (drawFlags & 2) == 0 ? offsetX : -(offsetX + width);
        drawY += (drawFlags & 1) == 0 ? offsetY : -(offsetY + height);
        short regionW = width;
        short regionH = height;
        short u = srcX;
        short v = srcY;
        // A zero or negative size returns before drawRegion is called.
        if (regionW <= 0 || regionH <= 0)
        {
            return;
        }
        // drawFlags goes straight to drawRegion as the transform: in MIDP, 2 is TRANS_MIRROR, 1
        // TRANS_MIRROR_ROT180 and 3 TRANS_ROT180, matching the offset flips.
        graphics.drawRegion(image, u, v, regionW, regionH, drawFlags, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The image is loaded once by index and shared by every sprite in the array.
     */
    static void loadImages(Sprite[] sprites, int imageIndex, byte[] data, DataInputStream stream)
    {
        Image image = ResourceLoader.loadImage(imageIndex, data);
        int i = 0;
        while (i < sprites.length)
        {
            sprites[i].image = image;
            i++;
        }
    }

    void load(short[] data)
    {
        offsetX = data[0];
        offsetY = data[1];
        srcX = data[2];
        srcY = data[3];
        width = data[4];
        height = data[5];
        anchorX = data[6];
        anchorY = data[7];
        // The top bit of data[8] is the mirror flag and the low 15 bits are the frame flags.
        frameFlags = (short) (data[8] & 0x7fff);
        frameIndex = data[9];
        // The short is sign-extended before the shift, so a set top bit yields mirror -1, not 1; a
        // clear bit yields 0.
        mirror = (byte) (data[8] >>> 15);
    }

    public Sprite copy()
    {
        ResourceLoader.touch();
        return new SpriteCopy(this);
    }

    public void update(int deltaTime)
    {
    }

    public boolean isBlank()
    {
        return false;
    }

    /**
     * Does nothing for an empty array or when the first entry is blank; a plain Sprite never
     * reports blank, so its entries are replaced.
     */
    public static void replaceWithCopies(Sprite[] sprites)
    {
        if (sprites.length <= 0 || sprites[0].isBlank())
        {
            return;
        }
        int i = 0;
        while (i < sprites.length)
        {
            sprites[i] = sprites[i].copy();
            i++;
        }
    }


}
