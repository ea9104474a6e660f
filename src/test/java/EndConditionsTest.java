import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The end conditions: each end code, the order they override each other, the last-cell ends, and what the end queues and records. */
public class EndConditionsTest {
  private GameScreen screen;

  @Before
  public void start() throws Exception {
    screen = Emulator.newGame(0);
    Emulator.freeze(screen);
  }

  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void endCodesOverrideInTheirOrder() throws Exception {
    GameBoard board = Emulator.setUpBoard(screen, 0);
    TurnController player = board.getSpecialWorker();
    Combatant other = board.getWorker((player.getIndex() + 1) % 4);
    // each later one overrides: day limit 173; another's win 169; the player's win 168, or 175
    // while the shared score is not above zero; no water left 170; no cells left 171; no other
    // worker with cells 172
    assertEquals(0, board.checkEndConditions());
    board.dayCount = GameBoard.maxDays;
    assertEquals(173, board.checkEndConditions());
    other.adjustStat(2, 4);
    assertEquals(169, board.checkEndConditions());
    other.adjustStat(2, -4);
    player.adjustStat(2, 4);
    assertEquals(175, board.checkEndConditions());
    player.score = 1;
    assertEquals(168, board.checkEndConditions());
    int[][] grid = board.getGrid();
    for (int[] row : grid) {
      for (int x = 0; x < row.length; x++) {
        row[x] = row[x] == 1 ? 2 : row[x];
      }
    }
    assertEquals(170, board.checkEndConditions());
    player.adjustStat(2, -6);
    assertEquals(171, board.checkEndConditions());
    for (int i = 0; i < 4; i++) {
      board.getWorker(i).adjustStat(2, -board.getWorker(i).getStat(2));
    }
    assertEquals(172, board.checkEndConditions());

    // the player and another worker reach the goal together: the higher score decides
    board = Emulator.setUpBoard(screen, 0);
    player = board.getSpecialWorker();
    int first = player.getIndex() == 0 ? 0 : player.getIndex() - 1, second = first + 1;
    for (int i = first; i <= second; i++) {
      board.getWorker(i).adjustStat(2, 4);
      ((BaseController) board.getWorker(i)).score = i == first ? 50 : 10;
    }
    assertEquals(first == player.getIndex() ? 168 : 169, board.checkEndConditions());

    // level 1 wins need one ability unlocked besides the cells
    board = Emulator.setUpBoard(screen, 1);
    other = board.getWorker((board.specialWorkerIndex + 1) % 4);
    other.adjustStat(2, 8 - other.getStat(2));
    assertEquals(0, board.checkEndConditions());
    board.firstAbilityUnlocked = true;
    assertEquals(169, board.checkEndConditions());
  }

  @Test
  public void losingTheLastCellEndsOrIsAnnounced() throws Exception {
    // the player's last cell cleared by another worker: bad end at once
    GameBoard board = Emulator.setUpBoard(screen, 0);
    clearAll(board, (board.specialWorkerIndex + 1) % 4, 3);
    assertTrue(board.isFinishing());
    assertEquals(171, board.subPhase);

    // a computer worker's last cell while others keep cells: a message, play goes on
    board = Emulator.setUpBoard(screen, 0);
    int enemy = (board.specialWorkerIndex + 1) % 4;
    Combatant victim = board.getWorker(enemy);
    queued().clear();
    clearAll(board, board.specialWorkerIndex, victim.getKind());
    assertFalse(board.isFinishing());
    assertEquals(Arrays.asList(0xA6 | enemy << 8), taken(queued()));

    // ... and when no worker keeps cells: no other workers
    board = Emulator.setUpBoard(screen, 0);
    enemy = (board.specialWorkerIndex + 1) % 4;
    for (int i = 0; i < 4; i++) {
      if (i != enemy) {
        board.getWorker(i).adjustStat(2, -2);
      }
    }
    clearAll(board, board.specialWorkerIndex, board.getWorker(enemy).getKind());
    assertTrue(board.isFinishing());
    assertEquals(172, board.subPhase);
  }

  @Test
  public void dayEndQueuesTheEndMessagesAndRecordsOnlyWins() throws Exception {
    try {
      RecordStore.deleteRecordStore("16");
    } catch (Exception none) {
    }
    // the day limit: no days left, its code, then the final popup; no scores recorded
    GameBoard board = Emulator.setUpBoard(screen, 0);
    board.dayCount = GameBoard.maxDays;
    board.subPhase = 3;
    board.runDayStep();
    assertTrue(board.isFinishing());
    assertEquals(173, board.subPhase);
    queued().clear();
    board.update();
    assertEquals(Arrays.asList(164, 173, 165, 167), taken(queued()));
    assertNull(screen.loadRecord(16));

    // another worker's win records the living workers' scores
    board = Emulator.setUpBoard(screen, 0);
    BaseController winner = (BaseController) board.getWorker((board.specialWorkerIndex + 1) % 4);
    BaseController dead = (BaseController) board.getWorker((board.specialWorkerIndex + 2) % 4);
    winner.adjustStat(2, 4);
    winner.score = 2000;
    dead.adjustStat(2, -2);
    dead.score = 3000;
    board.subPhase = 3;
    board.runDayStep();
    assertEquals(169, board.subPhase);
    queued().clear();
    board.update();
    assertEquals(Arrays.asList(169, 165, 167), taken(queued()));
    int[] table = board.loadScores();
    assertEquals(2000, table[0]);
    assertEquals(winner.getKind() - 3, table[2]);
    assertTrue(table[3] < 2000);

    // the player's win records the scores once, however often the finishing update runs
    board = Emulator.setUpBoard(screen, 0);
    board.getSpecialWorker().adjustStat(2, 4);
    board.getSpecialWorker().score = 2500;
    board.subPhase = 3;
    board.runDayStep();
    assertEquals(168, board.subPhase);
    board.update();
    board.update();
    table = board.loadScores();
    assertEquals(2500, table[0]);
    assertTrue(table[3] < 2500);
  }

  /** The worker who clears every cell of the kind, as a clearing action does. */
  private static void clearAll(GameBoard board, int who, int kind) {
    int[][] grid = board.getGrid();
    for (int y = 0; y < grid.length; y++) {
      for (int x = 0; x < grid.length; x++) {
        if (grid[y][x] == kind) {
          board.removeCellAt(who, x, y);
        }
      }
    }
  }

  private IntStack queued() throws Exception {
    return (IntStack) Emulator.get(screen, "queuedActions");
  }

  private static List<Integer> taken(IntStack stack) {
    List<Integer> values = new ArrayList<Integer>();
    while (!stack.isEmpty()) {
      values.add(stack.take());
    }
    return values;
  }
}
