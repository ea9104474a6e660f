import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/**
 * Job 16: main menu row 3 and the digit 0 key in a game ask the host to open the web page. The
 * headless host answers a platformRequest by logging the address, which the test records.
 */
public class WebPageJobTest {
  private final List<String> requests = new CopyOnWriteArrayList<String>();
  private final LoggerAppender appender = event -> {
    String message = event.getMessage();
    if (message != null && message.contains("requests that the device handle the following URL")) {
      requests.add(message);
    }
  };

  @Before
  public void listen() {
    Logger.addAppender(appender);
  }

  @After
  public void stop() throws Exception {
    Logger.removeAppender(appender);
    Emulator.stop();
  }

  @Test
  public void mainMenuRowAndDigitZeroInAGameRequestThePage() throws Exception {
    GameScreen screen = Emulator.start();
    Emulator.press(Emulator.DOWN, 3);
    Emulator.waitFor(() -> Emulator.intField(screen, "selectedRow") == 3, 5000);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> requests.size() == 1, 5000);
    assertTrue(requests.get(0), requests.get(0).contains("http://"));
    assertEquals(10, Emulator.state(screen));

    Emulator.press(Emulator.UP, 3);
    Emulator.waitFor(() -> Emulator.intField(screen, "selectedRow") == 0, 5000);
    Emulator.press(Emulator.FIRE);
    Emulator.waitState(screen, 11, 5000);
    Emulator.press(Emulator.FIRE);
    Emulator.waitState(screen, 267, 10000);
    // A board message may pause the game tick for a while; the key is pressed again until heard.
    for (int i = 0; i < 10 && requests.size() < 2; i++) {
      Emulator.press('0');
      try {
        Emulator.waitFor(() -> requests.size() == 2, 1500);
      } catch (AssertionError e) {
      }
    }
    assertEquals(2, requests.size());
    assertEquals(requests.get(0), requests.get(1));
    assertEquals(0x10B, Emulator.state(screen) & 0xFFFF);
  }
}
