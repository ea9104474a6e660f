import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The action gates (which queued actions can be taken now) and the costs the actions charge. */
public class ActionGatesTest {
  private GameScreen screen;
  private GameBoard board;
  private TurnController player;

  @Before
  public void start() throws Exception {
    screen = Emulator.newGame(0);
    Emulator.freeze(screen);
    board = Emulator.setUpBoard(screen, 0);
    player = board.getSpecialWorker();
  }

  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  /** The ids of the actions open to the player on its first turn of a day (the list's counts). */
  private String open() {
    player.handleCommand(0);
    player.handleCommand(1);
    StringBuilder ids = new StringBuilder();
    int[] counts = player.getTargets();
    for (int id = 0; id < counts.length; id++) {
      ids.append(counts[id] > 0 ? " " + id : "");
    }
    return ids.toString().trim();
  }

  @Test
  public void gatesFollowEnergyCellsFiresAndOthersSupplies() throws Exception {
    // starting energy 3: settling open; lighting a fire (4), shelter (5), workshop (5), washhouse (4) not
    assertEquals("0 1 2 3 4 5 6", open());
    player.adjustStat(1, 1);
    assertEquals("0 1 2 3 4 5 6 7 10", open());
    player.adjustStat(1, 1);
    assertEquals("0 1 2 3 4 5 6 7 8 9 10", open());

    // energy 2: settling only onto a reachable cleared cell (7)
    int[][] grid = board.getGrid();
    int[][] reach = board.getReachable(player.getIndex(), player.getKind());
    player.adjustStat(1, -3);
    assertEquals("0 1 3 4 5 6", open());
    int[] free = board.pickRandomCell(reach, 1);
    grid[free[1]][free[0]] = 7;
    assertEquals("0 1 2 3 4 5 6", open());

    // gathering needs water or a fire next to an own cell; fighting a fire needs a burning one
    int[][] targets = board.getTargetsFor(player.getIndex());
    for (int y = 0; y < grid.length; y++) {
      for (int x = 0; x < grid.length; x++) {
        if (targets[y][x] == 1 && grid[y][x] == 1) {
          grid[y][x] = 2;
        }
        if (grid[y][x] == 8) {
          grid[y][x] = 9;
        }
      }
    }
    assertEquals("0 2 3 4 5", open());

    // taking a supply needs another worker with supplies and cells
    for (int i = 0; i < 4; i++) {
      if (i != player.getIndex()) {
        board.getWorker(i).adjustStat(0, -board.getWorker(i).getStat(0));
      }
    }
    assertEquals("0 2 3 4", open());

    // later turns count only while supplies are left; a worker without cells has nothing open
    player.adjustStat(0, -player.getStat(0));
    player.handleCommand(0);
    assertArrayEquals(new int[11], player.collectTargets(false));
    player.adjustStat(2, -player.getStat(2));
    assertEquals("", open());
  }

  @Test
  public void actionsChargeTheirCosts() throws Exception {
    player.adjustStat(0, 9);
    player.adjustStat(1, 27);
    // settling onto a free cell costs 3 energy, onto a cleared cell 2; every action costs a supply
    int[] cell = act(2, 0);
    assertEquals(3, board.getGrid()[cell[1]][cell[0]]);
    assertStats(9, 27, 3);
    act(2, 7);
    assertStats(8, 25, 4);
    // lighting a fire costs 4
    cell = act(7, 0);
    assertEquals(8, board.getGrid()[cell[1]][cell[0]]);
    assertStats(7, 21, 4);
    // shelter, workshop and washhouse cost 5, 5 and 4, and set their board flags
    act(8, -1);
    act(9, -1);
    act(10, -1);
    assertStats(4, 7, 4);
    assertTrue(board.shelterBuilt && board.upgraded && board.washhouseBuilt);

    // a computer worker pays the same for settling
    BaseController enemy = (BaseController) board.getWorker((player.getIndex() + 1) % 4);
    int energy = enemy.getStat(1) + 10;
    enemy.adjustStat(1, 10);
    enemy.handleCommand(0);
    enemy.command = 2;
    int cells = enemy.getStat(2), supplies = enemy.getStat(0);
    int[][] before = new int[11][];
    for (int y = 0; y < 11; y++) {
      before[y] = board.getGrid()[y].clone();
    }
    enemy.handleAction(2);
    assertEquals(cells + 1, enemy.getStat(2));
    assertEquals(supplies - 1, enemy.getStat(0));
    for (int y = 0; y < 11; y++) {
      for (int x = 0; x < 11; x++) {
        if (board.getGrid()[y][x] != before[y][x]) {
          assertEquals(energy - (before[y][x] == 7 ? 2 : 3), enemy.getStat(1));
        }
      }
    }
  }

  /**
   * The player takes the action on a fresh turn as the list and the board cursor start it: onto
   * a marked cell, made to hold the value first unless it is negative; answers the cell.
   */
  private int[] act(int id, int value) throws Exception {
    player.handleCommand(0);
    player.handleCommand(1);
    player.handleAction(id);
    int[] cell = Emulator.markedCell(screen);
    if (value >= 0) {
      board.getGrid()[cell[1]][cell[0]] = value;
      player.setCell(cell[0], cell[1]);
      player.refresh();
    }
    assertEquals(1, player.getActionCount());
    return cell;
  }

  private void assertStats(int supplies, int energy, int cells) {
    assertEquals(supplies, player.getStat(0));
    assertEquals(energy, player.getStat(1));
    assertEquals(cells, player.getStat(2));
  }
}
