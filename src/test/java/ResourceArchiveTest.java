/*
 * Builds archives in memory and reads them through a ResourceArchive subclass whose openResource
 * serves byte arrays from a map keyed by path. archive() writes the header the reader is checked
 * against, and reads alternate between the two archives, covering offsets, an empty entry and a
 * stream that ends at its entry's end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Archive reading: resource id N*1024 + index names entry index of archive /N.; headers with 2- or 4-byte entry sizes. */
public class ResourceArchiveTest {
  @After
  public void forget() {
    // the part cache is shared with the game's own loader
    ResourceLoader.clearCache();
  }

  /** An archive reading its files from memory. */
  private static final class Served extends ResourceArchive {
    final Map<String, byte[]> files = new HashMap<String, byte[]>();

    /**
     * An unknown path answers null.
     */
    public DataInputStream openResource(String path) {
      byte[] data = files.get(path);
      return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }
  }

  /**
   * Writes a flag byte (1 wide, 0 narrow), the count as a 2-byte char, each size as int or short,
   * entries.length zero bytes, the total as int, then the entries back to back.
   */
  private static byte[] archive(boolean wide, byte[]... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(wide ? 1 : 0);
    out.writeChar(entries.length);
    int total = 0;
    for (byte[] entry : entries) {
      if (wide) {
        out.writeInt(entry.length);
      } else {
        out.writeShort(entry.length);
      }
      total += entry.length;
    }
    out.write(new byte[entries.length]);
    out.writeInt(total);
    for (byte[] entry : entries) {
      out.write(entry);
    }
    return bytes.toByteArray();
  }

  private static byte[] filled(int length, int seed) {
    byte[] data = new byte[length];
    for (int i = 0; i < length; i++) {
      // seed + 7i truncated to a byte, so entries with different seeds differ and a misplaced
      // offset shows.
      data[i] = (byte) (seed + i * 7);
    }
    return data;
  }

  @Test
  public void idsNameArchiveEntriesWithNarrowAndWideSizes() throws Exception {
    byte[] a0 = filled(3, 1), a1 = new byte[0], a2 = filled(300, 2);
    // b0's 70000 bytes exceed the 65535 a 2-byte size can hold, hence the wide header for /9.
    byte[] b0 = filled(70000, 3), b1 = filled(5, 4);
    Served served = new Served();
    served.files.put("/2.", archive(false, a0, a1, a2));
    served.files.put("/9.", archive(true, b0, b1));
    served.reset();
    assertArrayEquals(a2, served.readData(2 * 1024 + 2));
    // Entry 2 of /2. starts after a0 (3 bytes) and the empty a1: 3 + 0 = 3.
    assertEquals(3, served.offsetOf(2));
    assertArrayEquals(b0, served.readData(9 * 1024));
    assertArrayEquals(b1, served.readData(9 * 1024 + 1));
    // After reading /9., entry 1 starts after b0, at 70000.
    assertEquals(70000, served.offsetOf(1));
    assertArrayEquals(a0, served.readData(2 * 1024));
    assertEquals(0, served.sizeOf(2 * 1024 + 1));
    DataInputStream in = served.openStream(9 * 1024 + 1);
    byte[] streamed = new byte[5];
    in.readFully(streamed);
    assertArrayEquals(b1, streamed);
    // -1 shows the stream stops at b1's fifth byte.
    assertEquals(-1, in.read());
  }
}
