import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The queues of the game screen's messages and inputs (IntStack): first in, first out. */
public class IntStackTest {
  @Test
  public void keepsEveryValueInOrderPastItsSize() {
    IntStack queue = new IntStack(4);
    queue.add(1);
    queue.add(2);
    assertEquals(1, queue.take());
    for (int value = 3; value <= 8; value++) {
      queue.add(value);
    }
    for (int value = 2; value <= 8; value++) {
      assertEquals(value, queue.take());
    }
    assertTrue(queue.isEmpty());
  }
}
