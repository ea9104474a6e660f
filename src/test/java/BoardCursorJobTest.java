import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 8: the arrows move the board cursor within the grid and the view follows it. */
public class BoardCursorJobTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void cursorStaysInTheGridAndTheViewFollows() throws Exception {
    GameScreen screen = Emulator.newGame(0);
    // the opening message waits for a key, so nothing else moves the cursor meanwhile
    Emulator.waitFor(() -> Emulator.popup(screen, true) != null, 10000);
    int size = Emulator.board(screen).getGrid().length;
    int[][] moves = {{Emulator.RIGHT, size - 1, 5}, {Emulator.DOWN, size - 1, size - 1}, {Emulator.LEFT, 0, size - 1}, {Emulator.UP, 0, 0}};
    int lastLeft = Emulator.intField(screen, "mapLeftCol"), lastTop = Emulator.intField(screen, "mapTopRow");
    for (int[] move : moves) {
      // one press more than the way to the edge: the cursor stops there
      int way = Math.abs(move[1] - Emulator.intField(screen, "cursorCol")) + Math.abs(move[2] - Emulator.intField(screen, "cursorRow"));
      Emulator.press(move[0], way + 1);
      Emulator.waitFor(() -> Emulator.intField(screen, "cursorCol") == move[1] && Emulator.intField(screen, "cursorRow") == move[2], 5000);
      assertEquals(move[1], Emulator.intField(screen, "cursorCol"));
      assertEquals(move[2], Emulator.intField(screen, "cursorRow"));
      int left = Emulator.intField(screen, "mapLeftCol"), top = Emulator.intField(screen, "mapTopRow");
      assertTrue(left <= move[1] && move[1] < left + Emulator.intField(screen, "visibleCols"));
      assertTrue(top <= move[2] && move[2] < top + Emulator.intField(screen, "visibleRowsMap") - 1);
      assertTrue("the view moved", left != lastLeft || top != lastTop);
      lastLeft = left;
      lastTop = top;
    }
  }
}
