import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
  private static final ResourceArchive archive = new ResourceArchive();

  /**
   * Load sprite frames of a resource.
   * 
   * @param id
   *          resource id
   * @return frames, or null if decoding failed
   */
  public static SpriteFrame[] loadSprites(int id) {
    return loadSpriteData(id, null);
  }

  public static SpriteFrame[] loadSpriteData(int id, byte[] palette) {
    return decodeSprites(id, palette, openStream(id), null);
  }

  public static boolean[] flags;
  public static byte [] fieldWidths;
  public static short [] values;
  private static char imageId;
  private static int paletteOffset;

  /**
   * Reads the header and the per-frame index from stream and returns null on any exception. The
   * static buffers are shared by every call, so decoding is not reentrant, and values is reused
   * for each frame.
   */
  private static SpriteFrame[] decodeSprites(int id, byte[] palette,
      DataInputStream stream, DataInputStream inputStream) {
    try {
      // The upper six bits of id are merged into the imageId char.
      imageId = (char) (stream.readChar()
          | (id & 0xFC00));
      stream.readByte();
      int tableLength = stream.readShort() - 4;
      byte [] frameTable = new byte[tableLength];
      char fieldMask = stream.readChar();
      char code = stream.readChar();
      stream.readFully(frameTable);
      int bit = 32768;
      if (flags == null) {
        touch();
        flags = new boolean[20];
        fieldWidths = new byte[10];
        values = new short[10];
      }
      // The top four bits of code become flags 16 to 19, most significant first; the low 12 bits
      // are the frame count.
      for (int i = 0; i < 4; i++) {
        flags[0x10 + i] = (code & bit) != 0;
        bit >>= 1;
      }
      int n = code & 0xfff;
      // Inverted: a clear bit in fieldMask sets the flag.
      for (int i = 0; i < 16; i++) {
        flags[i] = ( ( (fieldMask >> i) & 1) == 0);
      }
      // There are ten field widths: two in group 0 and four each in groups 1 and 2. A disabled
      // group gives width 0, meaning the field is absent and reads as 0. Otherwise the next flag
      // from index 5 picks 2 bytes or 1, and idx advances only for enabled groups.
      int idx = 0x5;
      for (int i = 0, k = 0; i < 3; i++) {
        for (int j = 0, e = ( (i == 0) ? 2 : 4); j < e; j++) {
          fieldWidths[k++] = (byte) (flags[i] ? (flags[idx++] ? 2
              : 1) : 0);
        }
      }
      int i = 0;
      touch();
      SpriteFrame [] frames = new SpriteFrame[n];
      for (int j = 0; j < n; j++) {
        frames[j] = new SpriteFrame();
      }
      SpriteFrame.loadFrames(frames, imageId, palette, inputStream);
      // Each field is a column of n entries; the entry for a frame sits at i + frame*size, and the
      // next column starts after all n. With n 3 and 1-byte entries, frame 1 reads i+1 and the
      // next column begins at i+3.
      for (int frame = 0; frame < n; frame++) {
        i = 0;
        for (int vi = 0; vi < values.length; vi++) {
          int value = 0;
          int width = fieldWidths[vi] - 1;
          if (width >= 0) {
            idx = i + (frame << width);
            if (width == 0) {
              value = frameTable[idx];
              // Fields 0, 1, 6 and 7 are signed bytes; the others are unsigned.
              value = vi > 1 && vi!=6 && vi!=7 ? (value & 0xff) : value;
            } else {
              // Two-byte values are big-endian; the short cast makes values from 0x8000 up
              // negative.
              value = ( (frameTable[idx] & 0xff) << 8) | (frameTable[idx+1] & 0xff);
            }
            i = idx+ ((n-frame) << width);
          }
          values[vi] = (short) value;
        }
        frames[frame].loadFromArray(values);
      }
      return frames;
    } catch (Exception ex) {
    }
    return null;
  }

  public static Image createImage(byte[] array, int offset, int length) {
    touch();
    Image img = Image.createImage(array, offset, length);
    touch();
    return img;
  }

  private ResourceLoader() {
  }

  public static Image loadImage(int id, byte[] palette) {
    return archive.loadImage(id, palette);
  }

  /**
   * Exchange the bytes of palette with the palette (PLTE) chunk data
   * of the PNG image stored in targetBytes starting at the given offset.
   */
  public static void swapSection(byte[] targetBytes, int start,
      byte[] palette) {
    // The start argument is the offset of the PNG in targetBytes. The swap is its own inverse:
    // calling again with the same array restores both.
    if (palette != null) {
      DataInputStream din = wrapStream(targetBytes, start, targetBytes.length
          - start);
      try {
        if (findChunk(din) != -1) {
          for (int i = 0, c = start + paletteOffset; i < palette.length;) {
            byte tmp = targetBytes[c];
            targetBytes[c++] = palette[i];
            palette[i++] = tmp;
          }
        }
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Find the PLTE chunk of a PNG stream, stopping at IEND.
   * 
   * @return chunk data length, or -1 if not found
   */
  private static int findChunk(DataInputStream din) throws IOException {
    // Skips the 8-byte PNG signature. On return, paletteOffset is the position of the PLTE data
    // relative to the PNG start. Running out of data throws before either chunk is found.
    din.skipBytes(8);
    paletteOffset = 8;
    int length = -1;
    for (;;) {
      int type, size;
      size = din.readInt();
      type = din.readInt();
      paletteOffset += 8;
      if (0x504C5445 == type) {
        length = size;
        break;
      } else if (0x49454E44 == type) {
        break;
      } else {
        // Chunk data plus the 4-byte CRC that follows every chunk.
        int bytesToSkip = size + 4;
        din.skipBytes(bytesToSkip);
        paletteOffset += bytesToSkip;
      }
    }
    return length;
  }

  public static byte[] getBytes(int id) {
    return archive.readData(id);
  }

  public static DataInputStream openStream(int id) {
    DataInputStream res = archive.openStream(id);
    if (res.markSupported())
      res.mark(0);
    return res;
  }

  public static int getLength(int id) {
    return archive.sizeOf(id);
  }

  public static void clearCache() {
    archive.reset();
  }

  public static DataInputStream wrapStream(byte[] buf, int offset, int length){
    return new DataInputStream(new ByteArrayInputStream(buf, offset, length));
  }
  
  public static TextBundle loadTextBundle(int id) { 
    return new TextBundle(openStream(id), getLength(id));
  }
  
  public static void touch() {
  }

}
