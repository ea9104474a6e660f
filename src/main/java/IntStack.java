/**
 * Keeps ints in a growable ring buffer and hands them back first in, first out: add writes at
 * tail, take reads at head, and both wrap to 0 through advance. The count field tells a full ring
 * from an empty one, since head equals tail in both cases.
 */
public class IntStack {

  private int[] buffer;
  private int head = 0, tail = 0;
  private int count = 0;

  public IntStack(int initialSize) {
    buffer = new int[initialSize];
  }

  private int advance(int index) {
    index++;
    return index == buffer.length ? 0 : index;
  }

  public void add(int value) {
    // When full, the ring doubles, its values moved to the front in queue order.
    if (count == buffer.length) {
      int[] enlarged = new int[buffer.length * 2];
      for (int i = 0; i < count; i++)
        enlarged[i] = buffer[(head + i) % buffer.length];
      buffer = enlarged;
      head = 0;
      tail = count;
    }
    buffer[tail] = value;
    tail = advance(tail);
    count++;
  }

  public int take() {
    if (count != 0) {
      final int result = buffer[head];
      buffer[head] = 0;
      head = advance(head);
      count--;
      return result;
    }
    // An empty ring returns 0, the same value a stored zero would give.
    return 0;
  }

  public boolean isEmpty() {
    return count == 0 ? true : false;
  }

  public void clear() {
    head = 0;
    tail = 0;
    count = 0;
  }
}
