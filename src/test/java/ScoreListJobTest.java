import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** Job 14: the score list shows the stored table, a generated default when none is stored. */
public class ScoreListJobTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void defaultTableWithDatesAndBackToMainMenu() throws Exception {
    GameScreen screen = Emulator.start();
    // No menu row and no game path leads to state 13 (only the list's own refresh sets it), so
    // this is the one place a test enters a screen by setting gameState.
    Emulator.set(screen, "gameState", Integer.valueOf(13));
    Emulator.waitState(screen, 0x1000000D, 5000);

    TextBundle texts = (TextBundle) Emulator.get(screen, "uiText");
    List<String> workers = Arrays.asList(texts.get(35), texts.get(36), texts.get(37));
    String[] labels = (String[]) Emulator.get(screen, "itemLabels");
    int[] values = (int[]) Emulator.get(screen, "itemValues");
    // The default days of the month, in table order; the scores fall by 8 a row from 96..103.
    int[] days = {12, 5, 13, 15, 14, 16, 1, 18, 20, 25};
    assertEquals(days.length, labels.length);
    Calendar now = Calendar.getInstance();
    Pattern label = Pattern.compile("(.+) \\((\\d+)/(\\d+)/(\\d+)\\)");
    for (int j = 0; j < days.length; j++) {
      Matcher m = label.matcher(labels[j]);
      assertTrue(labels[j], m.matches());
      assertTrue(labels[j], workers.contains(m.group(1)));
      assertEquals(labels[j], days[j], Integer.parseInt(m.group(4)));
      Calendar date = Calendar.getInstance();
      date.set(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) - 1, days[j], 0, 0, 0);
      assertFalse(labels[j], date.after(now));
      assertEquals(0x40000000, values[j] & 0x40000000);
      int score = values[j] & 0xFFFF;
      assertTrue(labels[j] + " " + score, score >= 96 - 8 * j && score <= 103 - 8 * j);
    }

    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitState(screen, 10, 5000);
  }
}
