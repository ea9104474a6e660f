import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 10: the worker list shows the four workers with their stats; back returns to the game. */
public class WorkerListJobTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void workerListShowsFourWorkers() throws Exception {
    GameScreen screen = Emulator.newGame(0);
    Emulator.openGameMenu(screen);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Emulator.state(screen) == (0x1000060B), 5000);
    int[] items = (int[]) Emulator.get(screen, "itemValues");
    assertEquals(4, items.length);
    for (int i = 0; i < 4; i++) {
      // the row draws the stats of the worker whose index it carries
      assertTrue(GameScreen.hasFlag(items[i], 0x4000000));
      assertEquals(i, items[i] >> 8 & 0xFF);
    }
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor(() -> (Emulator.state(screen) & 0xFFFF) == 267, 5000);
  }
}
