import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MCMIDlet in MicroEmulator's headless host at 240x320 and plays it with the
 * keys of the host's default device, as a player would.
 */
public final class Emulator {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  private Emulator() {
  }

  /** Starts the MIDlet and answers its screen once it shows the main menu. */
  public static GameScreen start() throws Exception {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "MCMIDlet"});
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        Object current = display().getCurrent();
        return current instanceof GameScreen && state((GameScreen) current) == 10;
      }
    }, 10000);
    return (GameScreen) display().getCurrent();
  }

  public static void stop() throws Exception {
    if (MIDletBridge.getMIDletAccess() != null) {
      MIDletBridge.getMIDletAccess().destroyApp(true);
    }
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases a key, giving the frame loop time to see each. */
  public static void press(int keyCode) throws InterruptedException {
    display().keyPressed(keyCode);
    Thread.sleep(100);
    display().keyReleased(keyCode);
    Thread.sleep(150);
  }

  public static void press(int keyCode, int times) throws InterruptedException {
    for (int i = 0; i < times; i++) {
      press(keyCode);
    }
  }

  public static int state(GameScreen screen) throws Exception {
    return ((Integer) get(screen, "gameState")).intValue();
  }

  /** Waits until the screen reaches the state, failing after the timeout. */
  public static void waitState(final GameScreen screen, final int state, long millis) throws Exception {
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        return state(screen) == state;
      }
    }, millis);
  }

  public static Object get(Object target, String name) throws Exception {
    return field(target.getClass(), name).get(target);
  }

  public static void set(Object target, String name, Object value) throws Exception {
    field(target.getClass(), name).set(target, value);
  }

  private static Field field(Class type, String name) throws NoSuchFieldException {
    for (Class c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  // ---- Playing a game ----

  /** Starts the MIDlet and, from the main menu, a new game on level 0, 1 or 2; answers the screen in the game tick. */
  public static GameScreen newGame(int level) throws Exception {
    GameScreen screen = start();
    press(FIRE);
    waitState(screen, 11, 5000);
    press(DOWN, level);
    press(FIRE);
    waitState(screen, 267, 10000);
    return screen;
  }

  public static GameBoard board(GameScreen screen) throws Exception {
    return (GameBoard) get(screen, "gameModel");
  }

  public static TurnController player(GameScreen screen) throws Exception {
    return (TurnController) get(screen, "player");
  }

  public static int intField(Object target, String name) throws Exception {
    return ((Number) get(target, name)).intValue();
  }

  /** The text of the popup once it is fully shown: one that waits for a key (key true) or a timed one; else null. */
  public static String popup(GameScreen screen, boolean key) throws Exception {
    if (intField(screen, "popupPhase") != 22 || (intField(screen, "popupKeyMode") == 1) != key) {
      return null;
    }
    return ((ScrollingText) get(screen, "scrollText")).getText();
  }

  /** The marked cell of the board overlay nearest the cursor as {column, row}, or null. */
  public static int[] markedCell(GameScreen screen) throws Exception {
    int[][] marks = (int[][]) get(screen, "overlayGrid");
    int col = intField(screen, "cursorCol"), row = intField(screen, "cursorRow");
    int[] best = null;
    for (int y = 0; marks != null && y < marks.length; y++) {
      for (int x = 0; x < marks[y].length; x++) {
        if (marks[y][x] == 1 && (best == null || Math.abs(x - col) + Math.abs(y - row) < Math.abs(best[0] - col) + Math.abs(best[1] - row))) {
          best = new int[] {x, y};
        }
      }
    }
    return best;
  }

  /** Moves the board cursor with the arrow keys, one cell a press. */
  public static void moveCursor(final GameScreen screen, int col, int row) throws Exception {
    for (int presses = 0; presses < 60; presses++) {
      final int c = intField(screen, "cursorCol"), r = intField(screen, "cursorRow");
      if (c == col && r == row) {
        return;
      }
      press(r < row ? DOWN : r > row ? UP : c < col ? RIGHT : LEFT);
      waitQuietly(() -> intField(screen, "cursorCol") != c || intField(screen, "cursorRow") != r, 3000);
    }
    throw new AssertionError("cursor did not reach " + col + "," + row);
  }

  /**
   * True when no message waits to show and no popup that takes keys is up: a key pressed now
   * reaches the board, and no message moves the cursor back to the centre meanwhile.
   */
  public static boolean quiet(GameScreen screen) throws Exception {
    return ((IntStack) get(screen, "queuedActions")).isEmpty() && ((IntStack) get(screen, "pendingActions")).isEmpty()
        && (intField(screen, "popupPhase") == 0 || intField(screen, "popupKeyMode") != 1);
  }

  /** Once the board is quiet, moves the cursor to the nearest marked cell and selects it; answers the cell (null: none marked). */
  public static int[] pickMarkedCell(final GameScreen screen) throws Exception {
    while (true) {
      waitFor(() -> quiet(screen), 60000);
      int[] cell = markedCell(screen);
      if (cell == null) {
        return null;
      }
      moveCursor(screen, cell[0], cell[1]);
      if (quiet(screen) && intField(screen, "cursorCol") == cell[0] && intField(screen, "cursorRow") == cell[1]) {
        final Object marks = get(screen, "overlayGrid");
        press(FIRE);
        waitQuietly(() -> get(screen, "overlayGrid") != marks || !player(screen).isMoveReady(), 3000);
        return cell;
      }
    }
  }

  /**
   * Plays the player's part plainly until the condition holds: selects messages that wait for a
   * key (or takes their cancel where they have one: the turn popups end the turn), picks the
   * nearest marked cell when a cell is to be picked, and takes the first action of the list
   * (work) when its first turn of a day comes.
   */
  public static void playUntil(final GameScreen screen, final Condition until, long millis) throws Exception {
    waitFor(() -> {
      if (until.holds()) {
        return true;
      }
      playStep(screen);
      return false;
    }, millis);
  }

  private static void playStep(final GameScreen screen) throws Exception {
    if ((state(screen) & 0xFFFF) == 0x50B) {
      press(SOFT_RIGHT);
    }
    if ((state(screen) & 0xFFFF) != 267) {
      return;
    }
    final TurnController player = player(screen);
    if (popup(screen, true) != null) {
      press(intField(screen, "popupCancelState") >= 0 ? SOFT_RIGHT : FIRE);
      waitQuietly(() -> intField(screen, "popupPhase") != 22, 3000);
    } else if (player.isMoveReady() && quiet(screen) && ((Long) get(screen, "messageDelayEnd")).longValue() < System.currentTimeMillis()) {
      if (markedCell(screen) != null) {
        pickMarkedCell(screen);
      } else if (player.getCommand() == 1) {
        press(SOFT_RIGHT);
        if (waitQuietly(() -> (state(screen) & 0x1000FFFF) == 0x1000050B, 3000)) {
          press(FIRE);
          waitQuietly(() -> !player.isMoveReady(), 3000);
        }
      }
    }
  }

  /** Plays until a timed message shows while no move is waiting, then selects: the in-game menu opens. */
  public static void openGameMenu(final GameScreen screen) throws Exception {
    playUntil(screen, () -> {
      long now = System.currentTimeMillis();
      int phase = intField(screen, "popupPhase");
      return (state(screen) & 0xFFFF) == 267 && !player(screen).isMoveReady() && intField(screen, "popupKeyMode") == 0
          && ((Long) get(screen, "messageDelayEnd")).longValue() < now
          && (phase == 1 || phase == 2 || phase == 22 && ((Long) get(screen, "popupEndTime")).longValue() - now > 1500);
    }, 60000);
    press(FIRE);
    waitState(screen, 778, 5000);
  }

  // ---- Rules on a board of their own ----

  /** Stops the screen's frame loop and waits until it has ended; the screen then serves boards of a test's own. */
  public static void freeze(GameScreen screen) throws Exception {
    screen.hideNotify();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement frame : thread.getStackTrace()) {
        if (frame.getClassName().equals("BaseGameCanvas") && frame.getMethodName().equals("run")) {
          thread.join(10000);
        }
      }
    }
  }

  /**
   * A board for the level built as the screen builds it, set up as the game tick sets it up: the
   * player takes the nearest marked cells, the computer workers place theirs, starting stats given.
   */
  public static GameBoard setUpBoard(GameScreen screen, int level) throws Exception {
    GameBoard board = new GameBoard(level, screen);
    TurnController player = board.getSpecialWorker();
    for (int step = 0; board.subPhase != 2; step++) {
      if (step > 100) {
        throw new AssertionError("setup did not finish");
      }
      if (player.isMoveReady()) {
        int[] cell = markedCell(screen);
        player.setCell(cell[0], cell[1]);
        player.refresh();
      } else {
        board.update();
      }
    }
    return board;
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  public static void waitFor(Condition condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      Thread.sleep(20);
    }
  }

  /** Like waitFor, but answers false after the timeout instead of failing. */
  public static boolean waitQuietly(Condition condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(20);
    }
    return true;
  }
}
