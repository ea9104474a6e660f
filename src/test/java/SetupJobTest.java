/*
 * Starts a level 0 game, checks the opening popup, then records each distinct popup text while
 * waiting on the board. The player first selects the unmarked fire cell, which only shows a
 * message, then places two cells on marked cells, each raising stat 2 by one and setting that grid
 * cell to 3. Once the board reaches subphase 2 with a popup, all four workers must hold two cells
 * and stats 1, 3 and 2, and each computer worker must have shown its placement message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Job 5: opening message; the player places its two cells on marked cells; each computer worker places its own; starting stats. */
public class SetupJobTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void workersPlaceTheirStartingCells() throws Exception {
    final GameScreen screen = Emulator.newGame(0);
    final GameBoard board = Emulator.board(screen);
    final TurnController player = Emulator.player(screen);
    TextBundle texts = (TextBundle) Emulator.get(screen, "textBundle");
    Emulator.waitFor(() -> Emulator.popup(screen, true) != null, 10000);
    // Text 97 formatted with "6", as is text 98 at the end of setup.
    assertEquals(GameScreen.formatString(texts.get(97), new String[] {"6"}), Emulator.popup(screen, true));
    Emulator.press(Emulator.FIRE);

    final List<String> shown = new ArrayList<String>();
    // Always answers false: in "recording.holds() || x" it stores the current popup in shown, then
    // x alone decides the wait.
    Emulator.Condition recording = () -> {
      String text = Emulator.popup(screen, false);
      if (text != null && !shown.contains(text)) {
        shown.add(text);
      }
      return false;
    };
    Emulator.waitFor(() -> recording.holds() || player.isMoveReady() && Emulator.markedCell(screen) != null, 60000);
    // the cursor starts on the fire, which is not marked: selecting it places nothing
    assertEquals(0, ((int[][]) Emulator.get(screen, "overlayGrid"))[5][5]);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> recording.holds() || shown.contains(GameScreen.formatString(texts.get(23), new String[] {texts.get(11)})), 10000);
    // Selecting the fire left stat 2 at 0.
    assertEquals(0, player.getStat(2));
    for (int placed = 1; placed <= 2; placed++) {
      int[] cell = Emulator.pickMarkedCell(screen);
      // The grid is indexed row first: cell[1] is the row, cell[0] the column.
      assertEquals(3, board.getGrid()[cell[1]][cell[0]]);
      assertEquals(placed, player.getStat(2));
    }
    assertFalse(player.isMoveReady());

    Emulator.waitFor(() -> recording.holds() || board.subPhase == 2 && Emulator.popup(screen, true) != null, 60000);
    assertEquals(GameScreen.formatString(texts.get(98), new String[] {"6"}), Emulator.popup(screen, true));
    for (int i = 0; i < 4; i++) {
      Combatant worker = board.getWorker(i);
      // countValue counts the cells holding the worker's kind.
      assertEquals(2, GameBoard.countValue(board.getGrid(), worker.getKind()));
      assertEquals(2, worker.getStat(2));
      assertEquals(1, worker.getStat(0));
      assertEquals(3, worker.getStat(1));
      if (worker != player) {
        // The message names text 11 + kind - 3, so a worker of kind 4 shows text 12.
        assertTrue(shown.contains(GameScreen.formatString(texts.get(55), new String[] {texts.get(11 + worker.getKind() - 3)})));
      }
    }
  }
}
