import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Job 9: the stats list shows the player's three stats; select opens that stat's help text; back returns to the list. */
public class StatsListJobTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void statsListOpensEachStatsHelp() throws Exception {
    GameScreen screen = Emulator.newGame(0);
    // from the first day on the stats hold what setup handed out, not zeros
    Emulator.playUntil(screen, () -> Emulator.board(screen).dayCount == 1, 90000);
    Emulator.openGameMenu(screen);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Emulator.state(screen) == (0x1000040B), 5000);
    TurnController player = Emulator.player(screen);
    int[] items = (int[]) Emulator.get(screen, "itemValues");
    String[] labels = (String[]) Emulator.get(screen, "itemLabels");
    TextBundle texts = (TextBundle) Emulator.get(screen, "textBundle");
    int[] barLabel = {0, 2, 1};
    assertEquals(3, items.length);
    for (int row = 0; row < 3; row++) {
      // row n shows stat n, under the name the player bar gives that stat
      assertEquals(player.getStat(row), items[row] & 0xFF);
      assertEquals(texts.get(barLabel[row]), labels[row]);
      Emulator.press(Emulator.DOWN, row);
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor(() -> (Emulator.state(screen) & 0xFF) == 12, 5000);
      assertEquals(0x40B, Emulator.state(screen) >> 16 & 0x7FF);
      assertEquals(labels[row], Emulator.get(screen, "titleText"));
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitFor(() -> Emulator.state(screen) == (0x1000040B), 5000);
    }
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor(() -> (Emulator.state(screen) & 0xFFFF) == 267, 5000);
  }
}
