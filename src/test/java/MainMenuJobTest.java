import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 2: the main menu moves its highlight and opens each row's target. */
public class MainMenuJobTest {
  private GameScreen screen;

  @Before
  public void start() throws Exception {
    screen = Emulator.start();
  }

  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  private void waitRow(int row) throws Exception {
    Emulator.waitFor(() -> Emulator.intField(screen, "selectedRow") == row, 5000);
  }

  /** Moves the highlight to the row and selects it. */
  private void pick(int row) throws Exception {
    for (int i = 0; i < 8 && Emulator.intField(screen, "selectedRow") != row; i++) {
      Emulator.press(Emulator.intField(screen, "selectedRow") < row ? Emulator.DOWN : Emulator.UP);
    }
    waitRow(row);
    Emulator.press(Emulator.FIRE);
  }

  @Test
  public void highlightStopsAtTheEndsAndRowsOpenPlayHelpAndAbout() throws Exception {
    // The four rows fit on the screen: the highlight stops at the first and last row, no scroll.
    Emulator.press(Emulator.UP);
    waitRow(0);
    Emulator.press(Emulator.DOWN, 5);
    waitRow(3);
    assertEquals(0, Emulator.intField(screen, "scrollRow"));
    Emulator.press(Emulator.UP);
    waitRow(2);

    pick(0);
    Emulator.waitState(screen, 11, 5000);
    Emulator.waitFor(() -> Emulator.intField(screen, "menuId") == 1, 5000);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitState(screen, 10, 5000);

    // Text screens: 0x8000000 marks the laid-out text, the next byte is the text entry.
    pick(1);
    Emulator.waitState(screen, 0x800000C, 5000);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitState(screen, 10, 5000);

    pick(2);
    Emulator.waitState(screen, 0x800060C, 5000);
    String about = ((ScrollingText) Emulator.get(screen, "scrollText")).getText();
    assertTrue(about, about.contains("1.0.6"));
    assertFalse(about, about.contains("$0"));
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitState(screen, 10, 5000);
  }
}
