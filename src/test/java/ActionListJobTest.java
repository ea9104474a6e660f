import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 7: the player's action list; picking an action starts it, it takes a marked cell and charges its cost; back returns. */
public class ActionListJobTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void pickedActionTakesAMarkedCellAndChargesItsCost() throws Exception {
    GameScreen screen = atFirstTurn();
    TurnController player = Emulator.player(screen);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor(() -> Emulator.state(screen) == 0x1000050B, 5000);
    int[] items = (int[]) Emulator.get(screen, "itemValues");
    String[] labels = (String[]) Emulator.get(screen, "itemLabels");
    TextBundle texts = (TextBundle) Emulator.get(screen, "textBundle");
    assertEquals(11, items.length);
    int[] counts = player.getTargets();
    // work is always open; with energy 3, lighting a fire (4) and the buildings (5, 5, 4) are not
    assertEquals(3, player.getStat(1));
    assertEquals(1, counts[0]);
    for (int id = 0; id < 11; id++) {
      assertEquals(texts.get(26 + id), labels[id]);
      boolean open = counts[id] > 0;
      assertTrue(id < 7 || !open);
      assertEquals(counts[id], items[id] & 0xFF);
      assertEquals(open, !GameScreen.hasFlag(items[id], 0x2000000));
      assertEquals(open, GameScreen.hasFlag(items[id], 0x20000000));
    }
    assertTrue(counts[2] > 0);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor(() -> (Emulator.state(screen) & 0xFFFF) == 267, 5000);
    assertTrue(player.isMoveReady());

    // settle a cell: its reachable cells are marked, and the pick costs 3 energy (2 on a cleared cell) and a supply
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor(() -> Emulator.state(screen) == 0x1000050B, 5000);
    Emulator.press(Emulator.DOWN, 2);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> GameScreen.hasFlag(Emulator.state(screen), 0x800000) && Emulator.markedCell(screen) != null, 5000);
    int energy = player.getStat(1), supplies = player.getStat(0), cells = player.getStat(2);
    int[] cell = Emulator.markedCell(screen);
    int cost = Emulator.board(screen).getGrid()[cell[1]][cell[0]] == 7 ? 2 : 3;
    Emulator.pickMarkedCell(screen);
    Emulator.waitFor(() -> !player.isMoveReady(), 5000);
    assertEquals(3, Emulator.board(screen).getGrid()[cell[1]][cell[0]]);
    assertEquals(cells + 1, player.getStat(2));
    assertEquals(energy - cost, player.getStat(1));
    assertEquals(supplies - 1, player.getStat(0));
    assertEquals(1, player.getActionCount());
    assertFalse(GameScreen.hasFlag(Emulator.state(screen), 0x800000));
  }

  /** A game at the player's first turn of the first day. */
  private static GameScreen atFirstTurn() throws Exception {
    for (int game = 1;; game++) {
      GameScreen screen = Emulator.newGame(0);
      GameBoard board = Emulator.board(screen);
      TurnController player = Emulator.player(screen);
      Emulator.playUntil(screen, () -> player.isMoveReady() && player.getCommand() == 1 || board.isFinishing(), 90000);
      if (!board.isFinishing()) {
        return screen;
      }
      // the computer workers cleared all the player's cells before its turn: another game
      assertTrue(game < 3);
      Emulator.stop();
    }
  }
}
