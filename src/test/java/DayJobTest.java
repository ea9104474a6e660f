import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Job 6: a day. The day card shows, every worker acts (the player works on its first turn and ends
 * its next with the turn popup's cancel), the most voted board action is applied, fires grow, and
 * messages show as timed popups or popups that wait for a key.
 */
public class DayJobTest {
  /** The board event messages of each board action (weak and strong variants). */
  private static final int[][] EVENTS = {{3, 8}, {1, 6}, {4, 9}, {2, 7}, {0, 5}, {11, 10, 13}, {17}, {18}, {16}};

  private GameScreen screen;
  private GameBoard board;
  private TurnController player;
  private TextBundle texts;
  private final int[] votes = new int[EVENTS.length];
  private int fireLeft;
  private boolean timedSeen, turnEnded, cellTaken;

  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void dayRunsEveryWorkerAndAppliesTheMostVotedAction() throws Exception {
    for (int game = 1; !playFirstDay(); game++) {
      // the computer workers may clear all the player's cells on the first day: another game
      assertTrue("three games ended on their first day", game < 3);
      Emulator.stop();
    }
    assertTrue("a timed message showed", timedSeen);
    // the turn popup came unless the player ran out of supplies or lost a cell (whose popup's cancel ends the turn too)
    assertTrue(turnEnded || cellTaken || player.getStat(0) == 0);

    // the applied action is one of those with the most votes (fire actions need a fire), and its votes are spent
    int applied = event(texts, Emulator.popup(screen, true));
    if (fireLeft == 0) {
      votes[0] = votes[2] = votes[3] = 0;
    }
    for (int vote : votes) {
      assertTrue(votes[applied] >= vote);
    }
    assertEquals(0, board.getActionTable()[applied][1]);

    // every worker acted, but one whose cells were all cleared
    assertTrue(player.getActionCount() >= 1);
    for (int i = 0; i < 4; i++) {
      if (i != player.getIndex()) {
        assertTrue(Emulator.intField(board.getWorker(i), "pickCount") >= 1 || board.getEffectiveCount(i, 2) == 0);
      }
    }

    // after the event the day ends and every fire grows by 2
    int[][] grid = board.getGrid();
    int[][] before = new int[grid.length][grid.length];
    for (int y = 0; y < grid.length; y++) {
      for (int x = 0; x < grid.length; x++) {
        before[y][x] = grid[y][x] == 8 ? board.getDurability(x, y) : -1;
      }
    }
    Emulator.playUntil(screen, () -> board.subPhase == 2, 30000);
    assertFalse(board.isFinishing());
    for (int y = 0; y < grid.length; y++) {
      for (int x = 0; x < grid.length; x++) {
        if (before[y][x] >= 0 && grid[y][x] == 8) {
          assertEquals(before[y][x] + 2, board.getDurability(x, y));
        }
      }
    }
    Emulator.waitFor(() -> Emulator.popup(screen, true) != null, 10000);
    assertEquals(GameScreen.formatString(texts.get(99), new String[] {"6"}), Emulator.popup(screen, true));
  }

  @Test
  public void boardActionsHitTheCellsBesideFires() throws Exception {
    screen = Emulator.newGame(0);
    Emulator.freeze(screen);
    board = Emulator.setUpBoard(screen, 0);
    int team = (board.specialWorkerIndex + 1) % 4;
    BaseController worker = (BaseController) board.getWorker(team);
    // one fire at column 2, row 5 with two cells of one worker beside it, nothing else on the board
    int[][] grid = board.getGrid();
    for (int[] row : grid) {
      Arrays.fill(row, 0);
    }
    grid[5][2] = 8;
    grid[4][2] = grid[6][2] = worker.getKind();
    int beside = GameBoard.markCells(grid, null, new int[] {worker.getKind()}, 1, 2, 5);
    assertEquals(2, beside);

    // the fire attack costs each worker one energy for each of its cells beside a fire
    worker.adjustStat(1, 10);
    int energy = board.getEffectiveCount(team, 1);
    board.attackWithWorkers(false);
    assertEquals(energy - beside, board.getEffectiveCount(team, 1));

    // arson burns a cell of that worker, even when its points are the highest
    worker.totalPoints = 1000;
    board.startArson(false);
    assertEquals(7, grid[4][2]);
  }

  /** Starts a game and plays its first day up to the board event's message; false when the game ended first. */
  private boolean playFirstDay() throws Exception {
    screen = Emulator.newGame(0);
    board = Emulator.board(screen);
    player = Emulator.player(screen);
    texts = (TextBundle) Emulator.get(screen, "textBundle");
    timedSeen = turnEnded = cellTaken = false;
    Emulator.playUntil(screen, () -> board.subPhase == 2 && Emulator.popup(screen, true) != null, 90000);
    final long dayStart = System.currentTimeMillis();
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> board.dayCount == 1, 5000);
    Emulator.waitFor(() -> ((Long) Emulator.get(screen, "flashUntil")).longValue() > dayStart, 5000);

    Emulator.playUntil(screen, () -> {
      if (Emulator.intField(screen, "popupPhase") == 22 && (board.subPhase == 0 || board.subPhase == 5)) {
        // the board does not move while a message shows: these are the votes so far
        for (int i = 0; i < votes.length; i++) {
          votes[i] = board.getActionTable()[i][1];
        }
        fireLeft = board.getTotalDurability();
      }
      timedSeen |= Emulator.popup(screen, false) != null;
      cellTaken |= player.getCommand() == 4;
      if (player.isMoveReady() && player.getCommand() == 6 && Emulator.popup(screen, true) != null
          && GameScreen.hasFlag(Emulator.intField(screen, "popupCancelState"), 0x8000000)) {
        // the turn popup's cancel ends the player's turn
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> !player.isMoveReady() && ((boolean[]) Emulator.get(board, "workerDone"))[player.getIndex()], 5000);
        turnEnded = true;
      }
      return board.isFinishing() || board.subPhase == 3 && event(texts, Emulator.popup(screen, true)) >= 0;
    }, 150000);
    return !board.isFinishing();
  }

  /** The board action whose event message the text is, or -1. */
  private static int event(TextBundle texts, String text) {
    for (int action = 0; action < EVENTS.length; action++) {
      for (int type : EVENTS[action]) {
        if (texts.get(72 + type).equals(text)) {
          return action;
        }
      }
    }
    return -1;
  }
}
