import java.io.DataInputStream;
import java.io.IOException;

/**
 * The texts of one archive entry, looked up by index. The entry holds a char count, then each
 * text as DataOutputStream.writeUTF writes it (tools/pack.py packs it).
 */
public class TextBundle {

  /**
   * Reads the texts from the entry's stream. The count that leads the entry gives its end, so
   * size, the entry's length in bytes, is not needed to read it.
   */
  public TextBundle(DataInputStream stream, int size) {
    try {
      texts = new String[stream.readChar()];
      for (int i = 0; i < texts.length; i++) {
        texts[i] = stream.readUTF();
      }
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  public String get(int index) {
    return texts[index];
  }

  private String[] texts;
}
