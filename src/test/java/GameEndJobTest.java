import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

/**
 * Job 13: an end condition ends the game with its messages, the scores of the living workers go
 * into the record store, and the final popup's select opens the new game menu (back: main menu).
 */
public class GameEndJobTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void otherWorkersWinEndsTheGameAndRecordsScores() throws Exception {
    final GameScreen screen = Emulator.newGame(0);
    final GameBoard board = Emulator.board(screen);
    final TurnController player = Emulator.player(screen);
    final TextBundle texts = (TextBundle) Emulator.get(screen, "textBundle");
    // a stored table of low scores: every score of this game makes it in
    ByteArrayOutputStream stored = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(stored);
    for (int i = 1; i <= 10; i++) {
      out.writeInt(-100 * i);
      out.writeInt(1);
      out.writeInt(1);
    }
    screen.saveRecord(16, stored.toByteArray());

    Emulator.playUntil(screen, () -> board.subPhase == 2 && Emulator.popup(screen, true) != null, 90000);
    // While this message shows the board waits. Instead of playing the days, another worker now
    // holds the cells to win and the day is at its end check.
    Combatant other = board.getWorker((player.getIndex() + 1) % 4);
    other.adjustStat(2, board.getWorkerThreshold() - other.getStat(2));
    board.subPhase = 3;
    long from = System.currentTimeMillis() / 100000;
    Emulator.press(Emulator.FIRE);

    Emulator.waitFor(() -> texts.get(109).equals(Emulator.popup(screen, true)), 10000);
    assertTrue(board.isFinishing());
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Emulator.popup(screen, true) != null && Emulator.popup(screen, true).startsWith(texts.get(103)), 10000);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(screen.loadRecord(16)));
    int[][] table = new int[10][3];
    for (int[] entry : table) {
      entry[0] = in.readInt();
      entry[1] = in.readInt();
      entry[2] = in.readInt();
    }
    // the four living workers' scores lead, the old table follows, its last four dropped
    boolean[] found = new boolean[4];
    for (int i = 0; i < 4; i++) {
      Combatant worker = board.getWorker(i);
      for (int k = 0; k < 4; k++) {
        found[i] |= table[k][0] == worker.getScore() && table[k][2] == worker.getKind() - 3
            && table[k][1] >= from && table[k][1] <= System.currentTimeMillis() / 100000;
      }
      assertTrue("score of worker " + i, found[i]);
    }
    for (int k = 4; k < 10; k++) {
      assertEquals(-100 * (k - 3), table[k][0]);
    }

    assertEquals(10, Emulator.intField(screen, "popupCancelState"));
    Emulator.press(Emulator.FIRE);
    Emulator.waitState(screen, 11, 5000);
    Emulator.waitFor(() -> Emulator.intField(screen, "menuId") == 1, 5000);
  }
}
