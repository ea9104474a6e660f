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

  /**
   * Starts a game of the first level from the main menu and opens the in-game menu (state 778):
   * select closes the opening messages; when the game waits for the player to place a worker, the
   * cursor goes to the nearest marked cell and select places it there.
   */
  public static void openGameMenu(GameScreen screen) throws Exception {
    press(FIRE);
    waitState(screen, 11, 5000);
    press(FIRE);
    waitState(screen, 267, 10000);
    long end = System.currentTimeMillis() + 90000;
    while (state(screen) != 778) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("in-game menu not reached, state " + Integer.toHexString(state(screen)));
      }
      int[][] marks = (int[][]) get(screen, "overlayGrid");
      if (((TurnController) get(screen, "player")).isMoveReady() && marks != null) {
        moveCursorToMark(screen, marks);
      }
      press(FIRE);
      try {
        waitState(screen, 778, 1500);
      } catch (AssertionError e) {
      }
    }
  }

  private static void moveCursorToMark(GameScreen screen, int[][] marks) throws Exception {
    int col = getInt(screen, "cursorCol"), row = getInt(screen, "cursorRow");
    int toCol = -1, toRow = -1;
    for (int y = 0; y < marks.length; y++) {
      for (int x = 0; x < marks[y].length; x++) {
        if (marks[y][x] == 1 && (toCol < 0 || Math.abs(x - col) + Math.abs(y - row) < Math.abs(toCol - col) + Math.abs(toRow - row))) {
          toCol = x;
          toRow = y;
        }
      }
    }
    for (int i = 0; i < 60 && toCol >= 0; i++) {
      col = getInt(screen, "cursorCol");
      row = getInt(screen, "cursorRow");
      if (col == toCol && row == toRow) {
        return;
      }
      press(col < toCol ? RIGHT : col > toCol ? LEFT : row < toRow ? DOWN : UP);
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

  public static int getInt(Object target, String name) throws Exception {
    return ((Number) get(target, name)).intValue();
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
}
