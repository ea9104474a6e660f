/*
 * Runs one fresh emulator per level, walking from the main menu into menu 1, picking the level's
 * row and checking the loaded board's day limit, worker threshold and required actions, that the
 * player is the board's special worker, and that a popup appears once the tick runs. The first
 * pass also backs out of menu 1 and reenters it. Emulators of levels 0 and 1 are stopped inside
 * the loop; the last is left to the @After method.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 4: menu 1 offers three levels; each loads a board with its limits and starts the game tick; back returns. */
public class NewGameJobTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void eachLevelLoadsItsLimitsAndStartsTheTick() throws Exception {
    // One row per level: maxDays, worker threshold, requiredActions; level 1 expects 10, 8 and 1.
    int[][] limits = {{7, 6, 0}, {10, 8, 1}, {15, 10, 3}};
    for (int level = 0; level < 3; level++) {
      GameScreen screen = Emulator.start();
      Emulator.press(Emulator.FIRE);
      Emulator.waitState(screen, 11, 5000);
      assertEquals(1, Emulator.intField(screen, "menuId"));
      if (level == 0) {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(screen, 10, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(screen, 11, 5000);
      }
      // DOWN pressed level times moves the highlight from row 0 to that level's row; level 0
      // presses none.
      Emulator.press(Emulator.DOWN, level);
      Emulator.press(Emulator.FIRE);
      Emulator.waitState(screen, 267, 10000);
      GameBoard board = Emulator.board(screen);
      assertNotNull(board);
      // maxDays is read through the class, so it holds what the latest loaded level set.
      assertEquals(limits[level][0], GameBoard.maxDays);
      assertEquals(limits[level][1], board.getWorkerThreshold());
      assertEquals(limits[level][2], Emulator.intField(board, "requiredActions"));
      assertTrue(Emulator.player(screen) == board.getSpecialWorker());
      // the tick runs the board: its opening message shows
      Emulator.waitFor(() -> Emulator.popup(screen, true) != null, 10000);
      if (level < 2) {
        Emulator.stop();
      }
    }
  }
}
