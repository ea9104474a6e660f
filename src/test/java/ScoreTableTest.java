import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The score table in the record store: a default table when none is stored, kept in descending score order. */
public class ScoreTableTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void defaultTableThenScoresInsertedInOrder() throws Exception {
    GameScreen screen = Emulator.start();
    try {
      RecordStore.deleteRecordStore("16");
    } catch (Exception none) {
    }
    // the board the score list builds to read the table
    GameBoard board = new GameBoard(screen);
    int[] table = board.loadScores();
    int now = (int) (System.currentTimeMillis() / 100000);
    assertEquals(30, table.length);
    for (int j = 0; j < 10; j++) {
      // score 96 - 8j plus 0 to 7, a date of the last two months, a computer worker
      assertTrue(table[3 * j] >= 96 - 8 * j && table[3 * j] <= 103 - 8 * j);
      assertTrue(table[3 * j + 1] <= now && table[3 * j + 1] > now - 62 * 864);
      assertTrue(table[3 * j + 2] >= 1 && table[3 * j + 2] <= 3);
    }
    // it is stored, and read back rather than made anew
    assertArrayEquals(table, stored(screen));
    assertArrayEquals(table, board.loadScores());

    // a score between the 3rd and 4th entries goes in 4th, shifting the rest down one; the last drops
    int[] old = table.clone();
    board.recordScore(4, old[9] + 1, 123456700000L);
    table = stored(screen);
    assertArrayEquals(new int[] {old[9] + 1, 1234567, 1}, new int[] {table[9], table[10], table[11]});
    for (int i = 0; i < 9; i++) {
      assertEquals(old[i], table[i]);
    }
    for (int i = 12; i < 30; i++) {
      assertEquals(old[i - 3], table[i]);
    }
    // an equal score goes after the one already there
    board.recordScore(6, table[0], 0);
    assertArrayEquals(new int[] {table[0], table[1], table[2], table[0], 0, 3}, Arrays.copyOf(stored(screen), 6));
    // a score below the whole table stays out
    old = stored(screen);
    board.recordScore(3, old[27] - 1, 0);
    assertArrayEquals(old, stored(screen));
  }

  private static int[] stored(GameScreen screen) throws Exception {
    byte[] bytes = screen.loadRecord(16);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    int[] ints = new int[bytes.length / 4];
    for (int i = 0; i < ints.length; i++) {
      ints[i] = in.readInt();
    }
    return ints;
  }
}
