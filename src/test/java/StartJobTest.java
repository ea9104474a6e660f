import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

/** Job 1: the MIDlet shows the splash, loads its data, waits the intro and opens the main menu. */
public class StartJobTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void splashThenLoadThenMainMenu() throws Exception {
    GameScreen screen = Emulator.start();
    assertEquals(10, Emulator.state(screen));
    assertEquals(0, ((Integer) Emulator.get(screen, "menuId")).intValue());
    assertNotNull(Emulator.get(screen, "uiText"));
    assertNotNull(Emulator.get(screen, "tileSprites"));
  }
}
