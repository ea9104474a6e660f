/*
 * One frame of a sprite sheet: a region of a shared Image plus an offset from the drawing anchor,
 * drawn with Graphics.drawRegion. The mode bits follow the MIDP Sprite transform values, where 2
 * mirrors horizontally, 1 flips vertically and 3 rotates 180 degrees. The offset getters, draw and
 * the static transform helpers for int and byte pixel buffers all read these bits the same way.
 * loadFromArray fills a frame from ten shorts, loadFrames gives a set of frames one image, and
 * copyAll replaces frames with AlphaSprite copies.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame extends Drawable {
    public Image image;
    public short originX;
    public short originY;
    public short width;
    public short height;
    public short sheetX;
    public short sheetY;
    public short regionX;
    public short regionY;
    public short frameIndex;
    public short duration;
    public byte mirrored;

    /**
     * Index 1 sets 0x4000, index 2 sets 0x2000 and index 3 sets both, so each bit of the index
     * maps to one mask bit.
     */
    public static final short[] ORIENT_MASKS = new short[] {
        0x0000, 0x4000, 0x2000, 0x6000,
    };

    /**
     * Copies every field except image, regionX and regionY, so the target keeps its own image and
     * source region.
     */
    public void copyTo(SpriteFrame target) {
        target.originX = this.originX;
        target.originY = this.originY;
        target.width = this.width;
        target.height = this.height;
        target.sheetX = this.sheetX;
        target.sheetY = this.sheetY;
        target.frameIndex = this.frameIndex;
        target.duration = this.duration;
        target.mirrored = this.mirrored;
    }

    /**
     * With bit 2 set, the offset is mirrored about the anchor. For example, originX -3 and width
     * 10 give -(-3 + 10) = -7, so the frame spans -7..3 instead of -3..7.
     */
    public int getScreenX(int modes) {
        return (modes & 2) == 0 ? this.originX : -(this.originX + this.width);
    }

    /**
     * Same as getScreenX but on the vertical axis, driven by bit 1.
     */
    public int getScreenY(int modes) {
        return (modes & 1) == 0 ? this.originY : -(this.originY + this.height);
    }

    /**
     * Mode 3 reverses the whole array, which for a buffer of exactly width*height entries equals
     * flipping both rows and columns. Other modes flip each row for bit 2 and each column for bit
     * 1.
     */
    public static void transform(int[] values, int width, int height, int mode) {
        if (mode == 3) {
            reverse(values, width, height);
        } else {
            if ((mode & 2) != 0) {
                flipRows(values, width, height);
            }

            if ((mode & 1) != 0) {
                flipColumns(values, width, height);
            }
        }
    }

    public static void reverse(int[] values, int width, int height) {
        int start = 0;
        for (int end = values.length - 1; start < end; end--) {
            int temp = values[start];
            values[start] = values[end];
            values[end] = temp;
            start++;
        }
    }

    public static void flipRows(int[] values, int width, int height) {
        int rowBase = 0;
        for (int i = 0; i < height; i++) {
            int left = rowBase;
            int right = rowBase + width - 1;
            // Takes half the width in swaps, so the middle element of an odd-width row stays put;
            // width 5 swaps twice.
            int iterations = width >>> 1;
            for (int j = 0; j < iterations; j++) {
                int temp = values[left];
                values[left] = values[right];
                values[right] = temp;
                left++;
                right--;
            }

            rowBase += width;
        }
    }

    public static void flipColumns(int[] values, int width, int height) {
        for (int x = 0; x < width; x++) {
            int top = x;
            // Index of column x in the last row: width 4, height 3 and x = 1 give 1 + 4*2 = 9.
            int bottom = x + width * (height - 1);
            int iterations = height >>> 1;
            for (int i = 0; i < iterations; i++) {
                int temp = values[top];
                values[top] = values[bottom];
                values[bottom] = temp;
                top += width;
                bottom -= width;
            }
        }
    }

    public static void transform(byte[] pixels, int width, int height, int mode) {
        if (mode == 3) {
            reverse(pixels, width, height);
        } else {
            if ((mode & 2) != 0) {
                flipRows(pixels, width, height);
            }

            if ((mode & 1) != 0) {
                flipColumns(pixels, width, height);
            }
        }
    }

    public static void reverse(byte[] pixels, int width, int height) {
        int start = 0;
        for (int end = pixels.length - 1; start < end; end--) {
            byte temp = pixels[start];
            pixels[start] = pixels[end];
            pixels[end] = temp;
            start++;
        }
    }

    public static void flipRows(byte[] pixels, int width, int height) {
        int rowBase = 0;
        for (int i = 0; i < height; i++) {
            int left = rowBase;
            int right = rowBase + width - 1;
            int iterations = width >>> 1;
            for (int j = 0; j < iterations; j++) {
                byte temp = pixels[left];
                pixels[left] = pixels[right];
                pixels[right] = temp;
                left++;
                right--;
            }

            rowBase += width;
        }
    }

    public static void flipColumns(byte[] pixels, int width, int height) {
        for (int x = 0; x < width; x++) {
            int top = x;
            int bottom = x + width * (height - 1);
            int iterations = height >>> 1;
            for (int i = 0; i < iterations; i++) {
                byte temp = pixels[top];
                pixels[top] = pixels[bottom];
                pixels[bottom] = temp;
                top += width;
                bottom -= width;
            }
        }
    }

    public void draw(Graphics g, int x, int y, int modes) {
        // Uses the same offsets as getScreenX and getScreenY, and passes modes straight to
        // drawRegion as its transform.
        int drawX = x + ((modes & 2) == 0 ? this.originX : -(this.originX + this.width));
        int drawY = y + ((modes & 1) == 0 ? this.originY : -(this.originY + this.height));
        short width = this.width;
        short height = this.height;
        short sourceX = this.regionX;
        short sourceY = this.regionY;

        // A frame with zero or negative size draws nothing.
        if (width > 0 && height > 0) {
            g.drawRegion(this.image, sourceX, sourceY, width, height, modes, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Every frame in the array gets the same Image instance, loaded once with the palette.
     */
    public static void loadFrames(SpriteFrame[] frames, int imageId, byte[] palette, DataInputStream inputStream) {
        Image img = ResourceLoader.loadImage(imageId, palette);
        for (int i = 0; i < frames.length; i++) {
            frames[i].image = img;
        }
    }

    /**
     * Layout of values: 0-1 origin, 2-3 source region, 4-5 size, 6-7 sheet position, 8 packed
     * frame index and mirror bit, 9 duration.
     */
    public void loadFromArray(short[] values) {
        this.originX = values[0];
        this.originY = values[1];
        this.regionX = values[2];
        this.regionY = values[3];
        this.width = values[4];
        this.height = values[5];
        this.sheetX = values[6];
        this.sheetY = values[7];
        // the low 15 bits hold the frame index, the top bit the mirror flag
        this.frameIndex = (short) (values[8] & 0x7fff);
        this.duration = values[9];
        // The short is sign-extended before the shift, so a set top bit yields -1 rather than 1;
        // 0x8005 gives frameIndex 5 and mirrored -1.
        this.mirrored = (byte) (values[8] >>> 15);
    }

    /**
     * Returns a new AlphaSprite built from this frame, after calling ResourceLoader.touch().
     */
    public SpriteFrame copy() {
        ResourceLoader.touch();
        return new AlphaSprite(this);
    }

    /**
     * copyAll reads this to tell whether an array was already converted; this class always returns
     * false.
     */
    public boolean isAlphaSprite() {
        return false;
    }

    public void setAlpha(int alpha) {
    }

    public static void copyAll(SpriteFrame[] values) {
        // Only the first element is checked: an empty array or an AlphaSprite first frame leaves the
        // array unchanged.
        if (values.length <= 0 || values[0].isAlphaSprite()) {
            return;
        }

        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].copy();
        }
    }

    private static int seed = 0xD8E4;
}
