public final class ItemTable {

  /**
   * Each table gets four arrays in fixed order: name string ids, codes, label string ids and
   * keyStates. The constructor reads them by position 0 to 3, so the order must not change. The last
   * entry is built without the bundle.
   */
  public static ItemTable[] buildTables() {
    TextBundle strings = ResourceLoader.loadTextBundle(5122);
    ItemTable[] tables = new ItemTable[] {
        new ItemTable(new int[][] { // 0
            {8, 17, 10, 12}, // names
            {11, 12, 1548, 1548}, // codes
            {0, 1},             // labels
            {-1, 3}             // keyStates
        }, strings),
        new ItemTable(new int[][] { // 1
            {14, 15, 16}, // names
            {779, 66315, 131851}, // codes
            {0, 2},             // labels
            {-1, 10} //keyStates
        }, strings),
        new ItemTable(new int[][] { // 2
            {21, 22, 23}, // names
            {787468, 786444, 786956}, // codes
            {0, 2},             // labels
            {0, 10}               // keyStates
        }, strings),
        new ItemTable(new int[][] { // 3
              {25, 27, 28, 29, 1}, // names
              {1035, 1547, 14, 12, 10}, // codes
              {0, 2},             // labels
              {-1, 267}               // keyStates
      }, strings),
      new ItemTable(new int[][] { // 4
          {18, 19, 17}, // names
          {267, 2059, 12}, // codes
          {0, 2},             // labels
          {-1, 10}               // keyStates
      }, strings),

        new ItemTable() // template entry
    };
    // Drops the local bundle reference once every id has been resolved into strings.
    strings = null;
    return tables;
  };

  public String[] names;
  public int[] codes;
  public String[] labels;
  public int[] keyStates;

  /**
   * The result has the same length and order as ids, with one bundle lookup per entry.
   */
  private static String[] resolveStrings(int[] ids, TextBundle strings) {
    String[] result = new String [ids.length];
    for (int i = 0 ; i < ids.length; i++) {
      result[i] =  strings.get(ids[i]);
    }
    return result; 
  }

  private ItemTable(int[][] data, TextBundle strings) {
    names = resolveStrings(data[0], strings);
    // Codes and keyStates keep the given arrays themselves; only names and labels become new string
    // arrays.
    codes = data[1];
    labels = resolveStrings(data[2], strings);
    keyStates = data[3];
  }

  private ItemTable() {
    names = new String[] {"TEMPLATE"};
    codes = new int[] {10};
    labels = new String[] {"", ""};
    keyStates = new int[] {10, 10};
  }

}
